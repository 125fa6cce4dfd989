/*
 * Declares no members, so implementing it adds no obligations.
 */
package norterex;

public interface WindowHost {
}
