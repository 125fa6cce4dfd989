package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A stash by its commit, whose first parent is the commit it was made on.
 */
final class StashEntry {
  @NotNull private final CommitData commit;

  StashEntry(@NotNull CommitData commit) {
    this.commit = commit;
  }

  @NotNull
  CommitData getCommit() {
    return commit;
  }

  @Override
  public String toString() {
    return "stash " + commit.getId();
  }
}
