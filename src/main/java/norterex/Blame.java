/*
 * Holds the result of blaming one file: the repository root, the file, the commit it was blamed at
 * and its lines, and builds a log target from file and commit.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file of a repository blamed at a commit (or in the work tree), line by line.
 */
public final class Blame {

  private final RepositoryLocation root;
  private final FilePathSpec file;
  @Nullable
  private final ObjectKey commit;
  private final List<BlameLine> lines;

  Blame(@NotNull RepositoryLocation root, @NotNull FilePathSpec file, @Nullable ObjectKey commit, @NotNull List<BlameLine> lines) {
    this.root = root;
    this.file = file;
    this.commit = commit;
    this.lines = lines;
  }

  @NotNull
  public RepositoryLocation getRoot() {
    return root;
  }

  @NotNull
  public FilePathSpec getFile() {
    return file;
  }

  @NotNull
  public List<BlameLine> getLines() {
    return lines;
  }

  /**
   * A new target on each call; a null commit (the work tree) is passed on as null.
   */
  @NotNull
  public LogTarget getLogTarget() {
    return new LogTarget(file, commit);
  }
}
