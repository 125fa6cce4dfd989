package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * My History's default action (Enter): selects the commit of the selected branch in the log.
 */
final class HistoryListener extends AbstractAction {
  @NotNull private final RepoViewModel model;

  HistoryListener(@NotNull RepoViewModel model, @NotNull ViewSetup setup) {
    super("Show in Log");
    this.model = model;
  }

  @Override
  protected void perform() {
    final Entry branch = ((HistorySelection)model.getHistoryState()).getBranch();
    if (branch != null) {
      model.setSelectedCommit(branch.getKey().getId());
    }
  }
}
