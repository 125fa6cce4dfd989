/*
 * Maps JGit file modes onto the five supported kinds and back.
 */
package norterex;

import org.eclipse.jgit.lib.FileMode;
import org.jetbrains.annotations.NotNull;

public enum FileMode2 {
  REGULAR_FILE(FileMode.REGULAR_FILE),
  EXECUTABLE_FILE(FileMode.EXECUTABLE_FILE),
  SYMLINK(FileMode.SYMLINK),
  GITLINK(FileMode.GITLINK),
  TREE(FileMode.TREE);

  private final FileMode mode;

  FileMode2(@NotNull FileMode mode) {
    this.mode = mode;
  }

  @NotNull
  public static FileMode2 of(@NotNull FileMode mode) {
    for (FileMode2 value : values()) {
      // Compares by mode bits, so any FileMode with matching bits resolves; a mode matching none
      // of the five throws IllegalArgumentException.
      if (value.mode.equals(mode.getBits())) {
        return value;
      }
    }
    throw new IllegalArgumentException("Unsupported file mode " + mode);
  }

  @NotNull
  public static FileMode toRaw(@NotNull FileMode2 mode) {
    return mode.mode;
  }
}
