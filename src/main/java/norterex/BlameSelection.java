package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The position in a blame: the blame and its selected line.
 */
public final class BlameSelection {

  private final Blame blame;
  private final int line;

  BlameSelection(@NotNull Blame blame, int line) {
    this.blame = blame;
    this.line = line;
  }

  @NotNull
  public Blame getBlame() {
    return blame;
  }

  public int getLine() {
    return line;
  }
}
