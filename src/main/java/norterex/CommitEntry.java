/*
 * Pairs a commit id with an ordered list of changes, and applies them in turn to the commit's raw
 * text.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A commit and the changes to make to it.
 */
public final class CommitEntry {

  private final ObjectKey commit;
  private final List<CommitChange> changes;

  private CommitEntry(@NotNull ObjectKey commit, @NotNull List<CommitChange> changes) {
    this.commit = commit;
    this.changes = changes;
  }

  @NotNull
  public static CommitEntry create(@NotNull ObjectKey commit, @NotNull List<CommitChange> changes) {
    // The changes are copied into an unmodifiable list, which rejects null elements.
    return new CommitEntry(commit, List.copyOf(changes));
  }

  @NotNull
  public ObjectKey getCommitId() {
    return commit;
  }

  @NotNull
  String apply(@NotNull String rawCommit) {
    String result = rawCommit;
    // Each change gets the previous one's output, so order matters; with no changes, the input
    // comes back unchanged.
    for (CommitChange change : changes) {
      result = change.apply(result);
    }
    return result;
  }
}
