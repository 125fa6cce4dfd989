/*
 * An empty interface, declaring no members, usable as a marker type.
 */
package norterex;

public interface ActionInfo {
}
