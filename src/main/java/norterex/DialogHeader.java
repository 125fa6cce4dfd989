/*
 * Builds a dialog header in a two-column grid: a bold title above a wrapping message on the left,
 * and an image spanning both rows on the right. setMessage shows text in the default colour.
 * setError shows text in red for an error or dark yellow otherwise. A null title or message is
 * shown as empty text.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DialogHeader {

  private final Composite control;
  private final Label titleLabel;
  private final Label messageLabel;
  private final Label imageLabel;

  DialogHeader(@NotNull Composite parent, @Nullable String title, @Nullable String message, @Nullable Image image) {
    control = new Composite(parent, SWT.NONE);
    control.setLayout(new GridLayout(2, false));
    titleLabel = new Label(control, SWT.NONE);
    titleLabel.setText(title != null ? title : "");
    // The bold font is made from the label's own font data with only the style changed, so size
    // and face stay the same.
    final FontData[] data = titleLabel.getFont().getFontData();
    for (FontData fontData : data) {
      fontData.setStyle(SWT.BOLD);
    }
    final Font bold = new Font(control.getDisplay(), data);
    // The font is created here, so it is disposed together with the header's composite to free its
    // system resource.
    control.addDisposeListener(e -> bold.dispose());
    titleLabel.setFont(bold);
    imageLabel = new Label(control, SWT.NONE);
    // One column wide and two rows high, so the image sits beside both the title and the message.
    imageLabel.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, false, 1, 2));
    setImage(image);
    messageLabel = new Label(control, SWT.WRAP);
    messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    setMessage(message);
  }

  public void setMessage(@Nullable String message) {
    messageLabel.setText(message != null ? message : "");
    // A null foreground goes back to the default colour, undoing a colour set by setError.
    messageLabel.setForeground(null);
  }

  void setError(@NotNull String message, boolean error) {
    messageLabel.setText(message);
    messageLabel.setForeground(control.getDisplay().getSystemColor(error ? SWT.COLOR_RED : SWT.COLOR_DARK_YELLOW));
  }

  public void setImage(@Nullable Image image) {
    imageLabel.setImage(image);
  }

  public void setEnabled(boolean enabled) {
    control.setEnabled(enabled);
  }

  @NotNull
  Composite getControl() {
    return control;
  }
}
