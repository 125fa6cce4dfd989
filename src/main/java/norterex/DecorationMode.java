/*
 * Declares an enum whose one constant is remove.
 */
package norterex;

public enum DecorationMode {
   remove
}
