/*
 * Declares RemoteRequest, an interface without any members.
 */
package norterex;

public interface RemoteRequest {
}
