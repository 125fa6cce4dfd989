package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit as the repository view shows it: a commit of the repository with its message, author and parents, or the
 * work tree as the commit to come with its changed files.
 */
public final class CommitInfo {
  @NotNull private final Path repositoryId;
  @Nullable private final CommitData commit;
  @NotNull private final Set<StatusChange> fileStatuses;

  @NotNull
  static CommitInfo of(@NotNull Path repositoryId, @NotNull CommitData commit) {
    return new CommitInfo(repositoryId, commit, Set.of());
  }

  @NotNull
  static CommitInfo workTree(@NotNull Path repositoryId, @NotNull Collection<StatusChange> files) {
    return new CommitInfo(repositoryId, null, new LinkedHashSet<>(files));
  }

  private CommitInfo(@NotNull Path repositoryId, @Nullable CommitData commit, @NotNull Set<StatusChange> fileStatuses) {
    this.repositoryId = repositoryId;
    this.commit = commit;
    this.fileStatuses = fileStatuses;
  }

  /**
   * @return the root of the repository the commit belongs to
   */
  @NotNull
  public Path getRepositoryId() {
    return repositoryId;
  }

  /**
   * @return the commit, null for the work tree
   */
  @Nullable
  public ObjectKey getId() {
    return commit != null ? commit.getId() : null;
  }

  @Nullable
  public String getMessage() {
    return commit != null ? commit.getMessage() : null;
  }

  @Nullable
  public CommitMeta getAuthor() {
    return commit != null ? commit.getAuthor() : null;
  }

  @NotNull
  public List<ObjectKey> getParents() {
    return commit != null ? commit.getParents() : List.of();
  }

  /**
   * @return the changed files of the work tree
   */
  @NotNull
  public Set<StatusChange> getFileStatuses() {
    return fileStatuses;
  }

  @Override
  public String toString() {
    return commit != null ? commit.getId().getName() : "work tree of " + repositoryId;
  }
}
