/*
 * Kinds of cached change, each carrying a label equal to its constant name.
 */
package norterex;

public enum ChangeKind2 {
  added("added"),
  untracked("untracked"),
  removed("removed"),
  missing("missing");

  private final String label;

  ChangeKind2(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
