package norterex;

/**
 * Which button of a question dialog Enter presses.
 */
public enum DialogButtons {
  /**
   * The accepting one.
   */
  DEFAULT
}
