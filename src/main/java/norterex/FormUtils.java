package norterex;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Joins fields to the option they belong to.
 */
public final class FormUtils {

  private FormUtils() {
  }

  /**
   * The fields are enabled while the option is chosen.
   */
  @SafeVarargs
  public static void group(@NotNull TextField option, @NotNull Consumer<Boolean>... fields) {
    option.addMembers(List.of(fields));
  }

  /**
   * @return what enables the control and all within it
   */
  @NotNull
  public static Consumer<Boolean> wrap(@NotNull Control control) {
    return enabled -> {
      control.setEnabled(enabled);
      if (control instanceof Composite composite) {
        for (Control child : composite.getChildren()) {
          wrap(child).accept(enabled);
        }
      }
    };
  }
}
