/*
 * An input whose SWT control EditorRegistry listens to and checks while enabled.
 */
package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public interface EditorControl {

  @NotNull
  Control getControl();
}
