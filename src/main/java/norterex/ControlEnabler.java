package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enables a control and all controls in it while {@link #isEnabled()} holds.
 */
abstract class ControlEnabler {
	@Nullable
	private Control control;

	protected abstract boolean isEnabled();

	void attach(@NotNull Control control) {
		this.control = control;
		refresh(true);
	}

	/**
	 * @param enabled false disables the control whatever {@link #isEnabled()} says
	 */
	void refresh(boolean enabled) {
		if (control != null) {
			setEnabled(control, enabled && isEnabled());
		}
	}

	private static void setEnabled(@NotNull Control control, boolean enabled) {
		control.setEnabled(enabled);
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				setEnabled(child, enabled);
			}
		}
	}
}
