package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public interface PageContext {

  @NotNull
  PageContext getInput();

  /**
   * All inputs are added: the first one gets the focus when the page shows.
   */
  void finish();

  void addControl(@NotNull Control control);
}
