/*
 * Declares RemoteRef, an interface that adds no members.
 */
package norterex;

public interface RemoteRef {
}
