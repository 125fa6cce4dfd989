package norterex;

/**
 * What a scan decided about a directory.
 */
public enum DecisionKind {
  TRACKED("T"),
  INDEXED("I"),
  IGNORED("!"),
  UNTRACKED("?"),
  SKIPPED("S");

  private final String code;

  DecisionKind(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
