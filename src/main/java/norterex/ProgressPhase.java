/*
 * The start of a git progress line, which ProgressMonitorBase matches and shows as the phase's
 * text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class ProgressPhase {

  private final String prefix;

  public ProgressPhase(@NotNull String prefix) {
    this.prefix = prefix;
  }

  @NotNull
  public String getPrefix() {
    return prefix;
  }
}
