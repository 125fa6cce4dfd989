/*
 * Shows its message as an auto-hiding balloon tooltip on the active shell. A display timer
 * disposes the tooltip after the given number of seconds.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.jetbrains.annotations.NotNull;

/**
 * A short notice that disappears after some seconds.
 */
public final class StatusResult implements OperationResult {

	private final String message;
	private final int seconds;

	public StatusResult( @NotNull String message, int seconds ) {
		this.message = message;
		this.seconds = seconds;
	}

	@Override
	public void show( @NotNull ProcessContext dialogs ) {
		Shell shell = ThreadChecker.getDisplay().getActiveShell();
		// With no active shell, nothing is shown.
		if( shell == null ) {
			return;
		}
		ToolTip tip = new ToolTip( shell, SWT.BALLOON | SWT.ICON_INFORMATION );
		tip.setMessage( message );
		tip.setAutoHide( true );
		tip.setVisible( true );
		// Seconds become milliseconds, so 3 gives 3000 ms. The tip is gone already if its shell
		// was disposed first, which is why the timer checks it.
		shell.getDisplay().timerExec( seconds * 1000, () -> {
			if( !tip.isDisposed() ) {
				tip.dispose();
			}
		} );
	}
}
