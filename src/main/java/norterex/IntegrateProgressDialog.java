/*
 * A modal dialog that lists the Integrate steps, ticking each finished one, then shows a wrapped
 * message, a "Don't show again" check box and a Close button. The contents are built once from the
 * progress as it stood at creation, so steps completed later do not update the list. On close, the
 * check box state is passed to the callback.
 */
package norterex;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Shows which steps of Integrate are done and what to do next; its check box turns it off.
 */
final class IntegrateProgressDialog extends AbstractWindow {

	private final String title;
	private final String message;
	private final IntegrateProgress progress;
	private final Consumer<Boolean> onClose;
	private Button dontShowAgain;

	IntegrateProgressDialog( @NotNull String key, @NotNull String title, @NotNull String message, @NotNull IntegrateProgress progress, @NotNull ProcessContext dialogs, @NotNull Consumer<Boolean> onClose ) {
		super( SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, key, dialogs );
		this.title = title;
		this.message = message;
		this.progress = progress;
		this.onClose = onClose;
	}

	@Override
	protected void createContents( @NotNull Shell shell ) {
		shell.setText( "Integrate" );
		shell.setLayout( new GridLayout( 1, false ) );
		new Label( shell, SWT.NONE ).setText( title );
		List<String> steps = progress.getSteps();
		for( int i = 0; i < steps.size(); i++ ) {
			// A step is finished when its index is below the completed count: with a count of 2,
			// steps 0 and 1 get a tick and the others a bullet.
			new Label( shell, SWT.NONE ).setText( (i < progress.getCompleted() ? "\u2713 " : "\u2022 ") + steps.get( i ) );
		}
		Label text = new Label( shell, SWT.WRAP );
		text.setText( message );
		// The fixed 400-pixel width hint makes the wrapping label break its lines instead of
		// widening the dialog.
		text.setLayoutData( new GridData( 400, SWT.DEFAULT ) );
		dontShowAgain = new Button( shell, SWT.CHECK );
		dontShowAgain.setText( "Don't show again" );
		Button close = new Button( shell, SWT.PUSH );
		close.setText( Labels.getClose() );
		close.setLayoutData( new GridData( SWT.END, SWT.CENTER, true, false ) );
		close.addListener( SWT.Selection, event -> close( SWT.OK ) );
		// Close is registered as both the cancel and the default button.
		setCancelButton( close );
		shell.setDefaultButton( close );
	}

	@Override
	protected void onClose() {
		// Reads the check box that createContents made, so this requires the contents to have been
		// created.
		onClose.accept( dontShowAgain.getSelection() );
	}
}
