/*
 * Lays out a dialog as a single column: the content fills the space, and the button row sits full
 * width at the bottom. Both margins use Metrics' outer margin. If the parent sits in a shell that
 * has no layout yet, that shell gets a FillLayout so the parent fills it.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public final class DialogLayout {

   private DialogLayout() {
   }

   public static void layout(@NotNull Control content, @NotNull Control buttons, @NotNull Composite parent) {
      if (parent.getParent() instanceof Shell shell && shell.getLayout() == null) {
         shell.setLayout(new FillLayout());
      }
      final GridLayout layout = new GridLayout(1, false);
      layout.marginWidth = Metrics.getOuterMargin(parent);
      layout.marginHeight = layout.marginWidth;
      parent.setLayout(layout);
      content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      buttons.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
   }
}
