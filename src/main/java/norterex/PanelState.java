package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The commit panel's state the window keeps: the message typed and whether the commit is to amend the last one.
 */
public final class PanelState {
  @NotNull public final String first;
  public final boolean second;

  public PanelState(@NotNull String message, boolean amend) {
    this.first = message;
    this.second = amend;
  }
}
