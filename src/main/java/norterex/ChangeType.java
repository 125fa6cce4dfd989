/*
 * Fixed set of change kinds, each a one-letter code, a description and an ordinal; the private
 * constructor allows only the static constants.
 */
package norterex;

public final class ChangeType {
  public static final ChangeType UNCHANGED = new ChangeType("N", "unchanged");
  public static final ChangeType MODE_CHANGED = new ChangeType("m", "mode-changed");
  public static final ChangeType CHANGED = new ChangeType("M", "changed");
  public static final ChangeType RENAMED_CHANGED = new ChangeType("r", "renamed/changed");
  public static final ChangeType ADDED = new ChangeType("A", "added");
  public static final ChangeType COPIED = new ChangeType("C", "copies");
  public static final ChangeType RENAMED = new ChangeType("R", "renamed");
  public static final ChangeType REMOVED = new ChangeType("D", "remove");
  /**
   * Has no initializer, so it is zero when the constants above are built; ordinals follow
   * declaration order, UNCHANGED 0 through REMOVED 7.
   */
  private static int nextOrdinal;

  private final String code;
  private final String description;
  private final int ordinal;

  private ChangeType(String code, String description) {
    this.code = code;
    this.description = description;
    this.ordinal = nextOrdinal++;
  }

  @Override
  public String toString() {

    // Yields the one-letter code, not the description.
    return code;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public String getDescription() {
    return description;
  }
}
