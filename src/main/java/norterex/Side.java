/*
 * An enum with no constants, so null is its only possible value.
 */
package norterex;

public enum Side {
}
