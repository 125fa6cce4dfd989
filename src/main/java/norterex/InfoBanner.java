package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;

/**
 * A hint above a view until the user closes it; the preference under its key remembers that.
 */
public final class InfoBanner {
  private InfoBanner() {
  }

  /**
   * @return the composite below the hint that the view fills
   */
  @NotNull
  public static Composite create(@NotNull Composite parent, @NotNull String text, @NotNull String key, @NotNull Preferences preferences) {
    final Composite composite = new Composite(parent, SWT.NONE);
    final GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = layout.marginHeight = 0;
    composite.setLayout(layout);
    if (preferences.getBoolean(key, true)) {
      final Label label = new Label(composite, SWT.WRAP);
      label.setText(text.replace("*", ""));
      label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      final Link close = new Link(composite, SWT.NONE);
      close.setText("<a>Close</a>");
      close.addListener(SWT.Selection, event -> {
        preferences.putBoolean(key, false);
        label.dispose();
        close.dispose();
        composite.layout(true, true);
      });
    }
    return composite;
  }
}
