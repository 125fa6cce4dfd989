/*
 * Action that closes its window with a fixed return code when performed; without a window, as with
 * the no-argument constructor, performing it does nothing.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class DialogAction extends AbstractAction {

  @Nullable
  private final AbstractWindow window;
  private final int returnCode;

  public DialogAction() {
    this(null, null, 0);
  }

  public DialogAction(@Nullable AbstractWindow window, @Nullable String text, int returnCode) {
    super(text);
    this.window = window;
    this.returnCode = returnCode;
  }

  @Override
  protected void perform() {
    if (window != null) {
      window.close(returnCode);
    }
  }
}
