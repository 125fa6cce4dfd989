/*
 * An AbstractAction base for menu entries, built with or without text.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public abstract class MenuAction extends AbstractAction {

  protected MenuAction() {
  }

  protected MenuAction(@Nullable String text) {
    super(text);
  }
}
