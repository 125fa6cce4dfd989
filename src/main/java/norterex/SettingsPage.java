/*
 * A settings page with a title and a control built under a parent; init and setStyle do nothing
 * unless a page overrides them.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public interface SettingsPage {

  String getTitle();

  @NotNull
  Control createControl(@NotNull Composite parent);

  default void init(@NotNull PageContext page) {
  }

  default void setStyle(@NotNull Style style) {
  }
}
