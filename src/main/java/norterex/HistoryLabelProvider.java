package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text of a My History row: a branch with the branch it tracks and its stashes, a tracked branch that is ahead or
 * behind with the counts, or a pull request.
 */
final class HistoryLabelProvider {
  @NotNull private final CommitSource context;
  @NotNull private final Color ahead;
  @NotNull private final Color behind;
  @NotNull private final Composite parent;
  @NotNull private final RowInspector inspector;

  HistoryLabelProvider(@NotNull CommitSource context, @NotNull Color ahead, @NotNull Color behind, @NotNull Composite parent,
                       @NotNull RowInspector inspector) {
    this.context = context;
    this.ahead = ahead;
    this.behind = behind;
    this.parent = parent;
    this.inspector = inspector;
  }

  @NotNull
  String getText(@NotNull HistoryRow row) {
    if (row.change != null) {
      return row.change.toString();
    }
    if (row.branchPair != null) {
      final FileEntry local = row.branchPair.refBranch;
      return "    " + inspector.getLabel(row.branchPair.branch.getRef()) + "  \u2191" + local.getAheadCount() + " \u2193" + local.getBehindCount();
    }
    final StringBuilder text = new StringBuilder(inspector.getLabel(row.id.getRef()));
    if (row.status != null) {
      text.append(" \u2192 ").append(inspector.getLabel(row.status.getRef()));
    }
    if (row.stash != null) {
      text.append(" (").append(row.stash).append(")");
    }
    return text.toString();
  }

  /**
   * @return the colour of a tracked branch's counts, dimmed when it is only behind; null for the other rows
   */
  @Nullable
  Color getForeground(@NotNull HistoryRow row) {
    if (row.branchPair == null) {
      return null;
    }
    return row.branchPair.refBranch.getAheadCount() > 0 ? ahead : behind;
  }

  @Override
  public String toString() {
    return "labels of " + context + " in " + parent;
  }
}
