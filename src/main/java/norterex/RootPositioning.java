/*
 * Lists the four root placement modes; each toString returns the exact name that
 * readRootPositioning matches in the setting.
 */
package norterex;

public enum RootPositioning
{
  beforeFirstMerge("beforeFirstMerge"),
  downmost("downmost"),
  byTime("byTime"),
  byTimeAndMerge("byTimeAndMerge");

  private final String label;

  RootPositioning(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
