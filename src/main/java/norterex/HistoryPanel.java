package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Opens logs in the repository window (the Investigate window's log actions end here): brings the window up, limits the
 * log to the location's file (the whole repository for its root) and selects the filter's commit.
 */
public final class HistoryPanel implements LogWindowOpener {
  @NotNull private final LogPanel logPanel;
  @NotNull private final ValueListener notices;

  HistoryPanel(@NotNull GraphModel graph, @NotNull LogPanel logPanel, @NotNull TaskRunner monitor, @NotNull com.syntevo.norterex.AppContext appContext,
               @NotNull ModeController modeController, @NotNull RuntimeContext runtime, @NotNull ProgressPanel progress, @NotNull ValueListener notices) {
    this.logPanel = logPanel;
    this.notices = notices;
  }

  @Override
  public void openLog(@NotNull FileLocation location, @NotNull CommitFilter filter, @NotNull UiTaskContext context, @NotNull OutputSink output) {
    ThreadChecker.runInUi(() -> {
      final Shell shell = logPanel.getControl().getShell();
      shell.setActive();
      final boolean file = !location.path().equals(FilePathSpec.ROOT);
      logPanel.setPath(file ? location.path() : null);
      if (filter.start() != null) {
        logPanel.selectCommit(filter.start());
      }
      if (file) {
        notices.showInfo("The log shows the commits that change " + location.path().getPath() + ".", 0);
      }
    }, logPanel.getControl());
  }
}
