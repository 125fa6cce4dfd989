package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A stash by its commit, whose first parent is the commit it was made on.
 */
final class StashEntry implements Entry {
  private static final Ref2 STASH = Ref2.of("refs/stash");

  @NotNull private final CommitData commit;

  StashEntry(@NotNull CommitData commit) {
    this.commit = commit;
  }

  @NotNull
  CommitData getCommit() {
    return commit;
  }

  @NotNull
  ObjectKey getCommitId() {
    return commit.getId();
  }

  @NotNull
  @Override
  public Ref2 getRef() {
    return STASH;
  }

  @NotNull
  @Override
  public NodeKey getKey() {
    return new NodeKey(commit.getId());
  }

  @Override
  public String toString() {
    return "stash " + commit.getId();
  }
}
