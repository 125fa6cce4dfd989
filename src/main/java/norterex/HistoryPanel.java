package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Opens logs in the repository window (the Investigate window's log actions end here): brings the window up and selects
 * the filter's commit in the log; a file's log shows the repository's log, with a notice.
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
      if (filter.start() != null) {
        logPanel.selectCommit(filter.start());
      }
      if (!location.path().equals(FilePathSpec.ROOT)) {
        notices.showInfo("The log shows all commits of the repository, " + location.path().getPath() + " among them.", 0);
      }
    }, logPanel.getControl());
  }
}
