/*
 * Wraps the status label of the repository window. Monitors from getMonitor may be called from any
 * thread: they keep the last text and post each change to the label through ThreadChecker.runInUi.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The progress line at the bottom of the repository window.
 */
final class ProgressPanel {
  @NotNull private final Label label;

  ProgressPanel(@NotNull Composite area, @NotNull SettingsStore uiSettings, @NotNull ProcessContext processContext) {
    label = new Label(area, SWT.NONE);
  }

  /**
   * @return reports to the line from any thread
   */
  @NotNull
  ProgressMonitor getMonitor() {
    return new ProgressMonitor() {
      // Volatile because setText and setProgress may run on different threads; setProgress appends
      // the percentage to this last text.
      @NotNull private volatile String text = "";

      @Override
      public void setProgress(long progress, long total) {
        // With text 'Receiving', 30 of 120 shows 'Receiving 25%'; a total of 0 shows the text
        // alone. The product is computed as a long.
        final String line = text + (total > 0 ? " " + 100 * progress / total + "%" : "");
        ThreadChecker.runInUi(() -> label.setText(line), label);
      }

      @Override
      public void setText(@Nullable String text) {
        final String line = text != null ? text : "";
        this.text = line;
        ThreadChecker.runInUi(() -> label.setText(line), label);
      }
    };
  }

  @NotNull
  String getText() {
    // Reads the widget directly, so it must run on the UI thread, as SWT requires.
    return label.getText();
  }

  void clear() {
    // Clears the label but not the text a monitor remembers, so that monitor's next setProgress
    // shows the text again.
    ThreadChecker.runInUi(() -> label.setText(""), label);
  }

  @NotNull
  Control getControl() {
    return label;
  }

  void dispose() {
    label.dispose();
  }
}
