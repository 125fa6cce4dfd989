/*
 * Ties a file path to a git directory so that either can serve as the repository context.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A file of a repository.
 */
final class RepoPathPair implements RepoContext {

  private final GitDirectory gitDirectory;
  private final FilePathSpec filePath;

  RepoPathPair(@NotNull GitDirectory gitDirectory, @NotNull FilePathSpec filePath) {
    this.gitDirectory = gitDirectory;
    this.filePath = filePath;
  }

  @Override
  @NotNull
  public GitDirectory getGitDirectory() {
    return gitDirectory;
  }

  @Override
  @NotNull
  public FilePathSpec getFilePath() {
    return filePath;
  }

  @Override
  public String toString() {
    // For example, this gives "src/a.txt in /repo/.git".
    return filePath + " in " + gitDirectory.getPath();
  }
}
