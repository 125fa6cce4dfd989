/*
 * Shows a centred "Cloning into <path> ..." label in the given area until finished clears it and
 * tells the registered listener, if there is one.
 */
package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the window shows while the repository is being cloned, and whom it tells when the clone has ended.
 */
final class CloneSupport {
  @NotNull private final Label label;
  @Nullable private CloneListener listener;

  CloneSupport(@NotNull Repository repository, @NotNull Composite area, @NotNull Executor executor, @NotNull RuntimeContext runtime) {
    label = new Label(area, SWT.CENTER);
    label.setText("Cloning into " + repository.getPath() + " ...");
  }

  /**
   * Only one listener is kept; a later call replaces the earlier one.
   */
  void setListener(@NotNull CloneListener listener) {
    this.listener = listener;
  }

  void finished() {
    label.setText("");
    // Without a listener, finishing only clears the label.
    if (listener != null) {
      listener.cloneFinished();
    }
  }

  @NotNull
  Control getControl() {
    return label;
  }

  void dispose() {
    label.dispose();
  }
}
