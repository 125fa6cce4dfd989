package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A hint for an input, shown as its tool tip: why it can't be used, for instance.
 */
final class HintSupport {
	@Nullable
	private Control control;
	@Nullable
	private String hint;

	void attach(@NotNull Control control) {
		this.control = control;
		control.setToolTipText(hint);
	}

	void setHint(@Nullable String hint) {
		this.hint = hint;
		if (control != null) {
			control.setToolTipText(hint);
		}
	}
}
