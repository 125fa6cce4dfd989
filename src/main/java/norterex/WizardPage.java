package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WizardPage extends BaseDialog {

  protected WizardPage(int style, @NotNull String key, @Nullable String title, @Nullable String message, @NotNull ProcessContext processContext) {
    super(style, key, title, message, processContext);
  }

  protected WizardPage(int style, @NotNull String key, @Nullable String title, @Nullable String message, @Nullable Image image, @NotNull ProcessContext processContext) {
    super(style, key, title, message, image, processContext);
  }
}
