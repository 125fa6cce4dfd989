/*
 * A single option, DEFAULT, for traversals.
 */
package norterex;

public enum TraversalOptions {
  DEFAULT
}
