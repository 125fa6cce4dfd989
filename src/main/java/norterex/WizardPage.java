package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog page. The pages of a {@link WizardModel} show one after another, each in its own window: Next
 * ({@link #proceed()}) hands on to the next page, Finish ({@link #finish()}) to the model.
 */
public abstract class WizardPage extends BaseDialog {

  /**
   * The context the page's fields act in.
   */
  protected final ProcessContext uiContext;
  @Nullable
  private final WizardModel model;

  protected WizardPage(int style, @NotNull String key, @Nullable String title, @Nullable String message, @NotNull ProcessContext processContext) {
    super(style, key, title, message, processContext);
    uiContext = processContext;
    model = null;
  }

  protected WizardPage(int style, @NotNull String key, @Nullable String title, @Nullable String message, @Nullable Image image, @NotNull ProcessContext processContext) {
    super(style, key, title, message, image, processContext);
    uiContext = processContext;
    model = null;
  }

  protected WizardPage(@NotNull String title, @NotNull WizardModel model) {
    super(SWT.DIALOG_TRIM | SWT.RESIZE, "sgWizardPage", title, null, model.getProcessContext());
    uiContext = model.getProcessContext();
    this.model = model;
    setTitle(model.getTitle());
    getOkButton().setText("Next");
  }

  @NotNull
  public WizardModel getModel() {
    return Preconditions.checkNotNull(model);
  }

  /**
   * @return what the header says about the page
   */
  @Nullable
  public String getDescription() {
    return null;
  }

  /**
   * @return the input that has the focus when the page shows
   */
  @NotNull
  public Control getFocusControl() {
    return getOkButton();
  }

  /**
   * Next: the page checks its input and hands on; a page that does not go on finishes.
   */
  public void proceed() {
    finish();
  }

  public void finish() {
    getModel().finish(this);
  }

  @Override
  protected void onOpen() {
    super.onOpen();
    if (model != null) {
      setMessage(getDescription());
      getShell().addListener(SWT.Show, event -> getFocusControl().setFocus());
    }
  }

  @Override
  protected void onOk() {
    if (model != null) {
      proceed();
    }
    else {
      super.onOk();
    }
  }
}
