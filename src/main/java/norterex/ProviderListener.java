package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The clone page's Provider button was pressed.
 */
public interface ProviderListener {

  void providerRequested(@NotNull Control anchor);
}
