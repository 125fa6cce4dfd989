/*
 * Gives SWT controls a fixed name that accessibility clients read when they ask the control for
 * its name.
 */
package norterex;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Names controls for screen readers and UI tests.
 */
public final class Accessibility {

  private Accessibility() {
  }

  public static void setAccessibleName(@NotNull String name, @NotNull Control control) {
    // The name is handed back from the listener each time a client queries, so it is captured here
    // and not stored on the control.
    control.getAccessible().addAccessibleListener(new AccessibleAdapter() {
      @Override
      public void getName(AccessibleEvent event) {
        event.result = name;
      }
    });
  }
}
