package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A line of a blamed file and the commit that last changed it; none for a line not committed yet.
 */
public final class BlameLine {

  private final String text;
  @Nullable
  private final BlameModel blameModel;

  BlameLine(@NotNull String text, @Nullable BlameModel blameModel) {
    this.text = text;
    this.blameModel = blameModel;
  }

  @NotNull
  public String getText() {
    return text;
  }

  @Nullable
  public BlameModel getBlameModel() {
    return blameModel;
  }
}
