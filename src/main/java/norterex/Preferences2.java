/*
 * A marker type with no members to implement.
 */
package norterex;

public interface Preferences2 {
}
