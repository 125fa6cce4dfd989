/*
 * Declares a type with no members of its own.
 */
package norterex;

public interface RevInfo {
}
