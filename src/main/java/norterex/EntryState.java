package norterex;

/**
 * The state of a nested repository or submodule.
 */
public enum EntryState {
  CLEAN(' '),
  MODIFIED('M'),
  NEW_COMMITS('N'),
  UNTRACKED('?'),
  INACCESSIBLE('!'),
  SKIPPED('/'),
  ASSUME_VALID('s'),
  ASSUME_VALID_MODIFIED('S');

  private final char code;

  EntryState(char code) {
    this.code = code;
  }

  public char getCode() {
    return code;
  }
}
