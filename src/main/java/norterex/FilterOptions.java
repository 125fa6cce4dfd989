/*
 * Builds a labeled search field in a two-column grid without margins, the field taking the spare
 * width; createControl must run before getText, which otherwise returns null.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * The filter field above a table; {@code *} and {@code ?} in it make a wildcard pattern.
 */
public final class FilterOptions {

  /**
   * Set only by createControl.
   */
  private Text text;

  private FilterOptions() {
  }

  @NotNull
  public static FilterOptions create() {
    return new FilterOptions();
  }

  @NotNull
  public Control createControl(@NotNull String label, @NotNull Composite parent) {
    final Composite panel = new Composite(parent, SWT.NONE);
    final GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    panel.setLayout(layout);
    // The colon is appended here, so callers pass the label without it.
    new Label(panel, SWT.NONE).setText(label + ":");
    text = new Text(panel, SWT.SINGLE | SWT.BORDER | SWT.SEARCH);
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    return panel;
  }

  @NotNull
  Text getText() {
    return text;
  }
}
