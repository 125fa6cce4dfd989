/*
 * Declares RefTree, an interface with no members of its own.
 */
package norterex;

public interface RefTree {
}
