package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class DependencyUtils {

  private DependencyUtils() {
  }

  @NotNull
  public static Dependency createDependency(@NotNull Control control) {
    return control::setEnabled;
  }

  /**
   * The dependents are enabled while the check box is selected, or while it is not when {@code inverted}.
   */
  public static void addDependents(@NotNull CheckBox master, boolean inverted, @NotNull Dependency[] dependents) {
    final Runnable update = () -> {
      for (Dependency dependent : dependents) {
        dependent.setEnabled(master.isSelected() != inverted);
      }
    };
    master.addChangeListener(event -> update.run());
    update.run();
  }
}
