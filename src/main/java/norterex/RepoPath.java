package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The location of a repository, as the source of its HEAD's history.
 */
final class RepoPath implements CommitSource {
  @NotNull private final Path path;

  RepoPath(@NotNull Path path) {
    this.path = path;
  }

  @NotNull
  @Override
  public Ref2 getRef() {
    return Ref2.HEAD;
  }

  @Override
  public String toString() {
    return path.toString();
  }
}
