package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file of a repository at a commit, whose log can be opened; without a commit, from HEAD.
 */
public final class LogTarget {

  /**
   * The file whose log is opened.
   */
  private final FilePathSpec file;
  /**
   * Null means the log starts from HEAD.
   */
  @Nullable
  private final ObjectKey commit;

  public LogTarget(@NotNull FilePathSpec file, @Nullable ObjectKey commit) {
    this.file = file;
    this.commit = commit;
  }

  @NotNull
  public FilePathSpec getFile() {
    return file;
  }

  @Nullable
  public ObjectKey getCommit() {
    return commit;
  }
}
