package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the log shows and selects: its model, the selected commits, and the commit the cursor is on with its message.
 */
public final class LogState {
  @Nullable private final GraphState graphState;
  @NotNull private final List<GraphCommit> selectedCommits;
  @Nullable private final CommitInfo commit;

  public LogState(@Nullable GraphState graphState, @NotNull List<GraphCommit> selectedCommits, @Nullable CommitInfo commit) {
    this.graphState = graphState;
    this.selectedCommits = List.copyOf(selectedCommits);
    this.commit = commit;
  }

  @Nullable
  public GraphState getGraphState() {
    return graphState;
  }

  @NotNull
  public List<GraphCommit> getSelectedCommits() {
    return selectedCommits;
  }

  @Nullable
  public GraphCommit getSelectedCommit() {
    return selectedCommits.isEmpty() ? null : selectedCommits.get(0);
  }

  /**
   * @return the commit to reveal when the view mode comes back: the selected one
   */
  @Nullable
  public GraphCommit getTargetCommit() {
    return getSelectedCommit();
  }

  /**
   * @return the selected commit with its message, author and parents
   */
  @Nullable
  public CommitInfo getCommit() {
    return commit;
  }
}
