/*
 * Small SWT helpers that create a plain composite, and a link wired to a listener.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public final class CompositeUtils {

  private CompositeUtils() {
  }

  @NotNull
  public static Composite createComposite(@NotNull Composite parent) {
    return new Composite(parent, SWT.NONE);
  }

  @NotNull
  public static Link createLink(@NotNull String text, @NotNull Listener listener, @NotNull Composite parent) {
    final Link link = new Link(parent, SWT.NONE);
    link.setText(text);
    // A Link sends SWT.Selection when one of the <a> anchors in its text is clicked.
    link.addListener(SWT.Selection, listener);
    return link;
  }
}
