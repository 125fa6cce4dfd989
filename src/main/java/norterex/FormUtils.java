package norterex;

import java.util.List;
import java.util.function.Consumer;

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

  @NotNull
  public static Consumer<Boolean> wrap(@NotNull Control control) {
    return control::setEnabled;
  }
}
