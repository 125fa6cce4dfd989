package norterex;

/**
 * A git boolean that may also be "auto", like the text attribute.
 */
public enum Tristate {
  TRUE, FALSE, AUTO
}
