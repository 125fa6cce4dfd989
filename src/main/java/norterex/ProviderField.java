package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The repository URL field with the button that offers the hosting accounts' repositories; it takes part in the page
 * while its option (a URL) is chosen.
 */
public final class ProviderField extends Composite {

  private final ListEditor input;
  private final Button button;

  public ProviderField(@NotNull ListEditor input, @NotNull String buttonText, @NotNull Composite parent) {
    super(parent, SWT.NONE);
    this.input = input;
    final GridLayout layout = new GridLayout(3, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    setLayout(layout);
    if (input.getLabel() != null) {
      input.getLabel().setParent(this);
    }
    input.getControl().setParent(this);
    final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    data.widthHint = 360;
    input.getControl().setLayoutData(data);
    button = new Button(this, SWT.PUSH);
    button.setText(buttonText + "...");
  }

  public boolean isUrlMode() {
    return getEnabled();
  }

  @NotNull
  public String getUrlText() {
    return input.getText().trim();
  }

  public void setText(@NotNull String text) {
    input.getControl().setText(text);
  }

  /**
   * Drops the account choice the button showed last.
   */
  public void clear() {
    if (button.getMenu() != null) {
      button.getMenu().dispose();
    }
  }

  @NotNull
  public ListEditor getInput() {
    return input;
  }

  /**
   * @return the URL entered, or null if none
   */
  @Nullable
  public String getSelection() {
    return Strings.nullIfEmpty(getUrlText());
  }

  /**
   * @param listener told when the button is pressed, with the button to show the accounts at
   */
  public void setListener(@NotNull ProviderListener listener) {
    button.addListener(SWT.Selection, event -> listener.providerRequested(button));
  }

  @NotNull
  public Control getFocusControl() {
    return input.getControl();
  }

  public void bind(@NotNull ControlBinder bindings) {
    bindings.bind(() -> input.getControl().notifyListeners(SWT.Modify, new Event()));
  }
}
