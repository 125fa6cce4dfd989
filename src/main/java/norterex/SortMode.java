/*
 * The orderings offered; ordering by time is the only one.
 */
package norterex;

public enum SortMode {
  TIME
}
