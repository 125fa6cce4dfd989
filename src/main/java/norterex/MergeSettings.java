/*
 * Holds the two labels written after the opening and closing conflict markers, fixed at
 * construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The labels of the conflict markers.
 */
public final class MergeSettings {
  private final String ourLabel;
  private final String theirLabel;

  public MergeSettings(@NotNull String ourLabel, @NotNull String theirLabel) {
    this.ourLabel = ourLabel;
    this.theirLabel = theirLabel;
  }

  @NotNull
  public String getOurLabel() {
    return ourLabel;
  }

  @NotNull
  public String getTheirLabel() {
    return theirLabel;
  }
}
