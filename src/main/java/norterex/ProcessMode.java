/*
 * The mode a ProcessCommand runs in; execute writes it to its debug log.
 */
package norterex;

public enum ProcessMode {
  DEFAULT
}
