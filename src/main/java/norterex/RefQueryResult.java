/*
 * Empty public interface that serves only as a type, with no members to implement.
 */
package norterex;

public interface RefQueryResult {
}
