package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WizardPage extends BaseDialog {

  /**
   * The context the page's fields act in.
   */
  protected final ProcessContext uiContext;

  protected WizardPage(int style, @NotNull String key, @Nullable String title, @Nullable String message, @NotNull ProcessContext processContext) {
    super(style, key, title, message, processContext);
    uiContext = processContext;
  }

  protected WizardPage(int style, @NotNull String key, @Nullable String title, @Nullable String message, @Nullable Image image, @NotNull ProcessContext processContext) {
    super(style, key, title, message, image, processContext);
    uiContext = processContext;
  }
}
