package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Integrate Feature's choice of the main branch: each local branch but the feature, with the remote branch it tracks;
 * "main" or "master" first.
 */
final class MainBranchPanel {
	@Nullable private MainBranch chosen;

	private MainBranchPanel() {
	}

	/**
	 * @return the main branch chosen, null if the dialog was canceled or there was none to choose
	 */
	@Nullable
	static MainBranch choose( @NotNull Ref2 feature, @NotNull Repository4 refs, @NotNull ProcessContext context ) {
		final List<MainBranch> branches = new ArrayList<>();
		for( Ref2 ref : (Iterable<Ref2>) refs.getRefs() ) {
			if( ref.isBranch() && !ref.equals( feature ) ) {
				final MainBranch branch = new MainBranch( ref.getName(), ref, FeatureIntegrator.getTrackedBranch( ref, refs ) );
				branches.add( ref.getName().equals( "main" ) || ref.getName().equals( "master" ) ? 0 : branches.size(), branch );
			}
		}
		final MainBranchPanel panel = new MainBranchPanel();
		final Shell shell = Dialogs.createShell( "Integrate Feature", context );
		final Composite area = new Composite( shell, SWT.NONE );
		area.setLayout( new GridLayout( 2, false ) );
		final BranchNameSelector selector = new BranchNameSelector( panel, "Integrate '" + feature.getName() + "' with:", area );
		selector.setItems( branches );
		final Composite buttons = Dialogs.createButtonBar( shell );
		final Button integrate = new Button( buttons, SWT.PUSH );
		integrate.setText( "Integrate" );
		integrate.setEnabled( !branches.isEmpty() );
		integrate.addListener( SWT.Selection, event -> {
			panel.chosen = selector.getSelectedItem();
			shell.dispose();
		} );
		final Button cancel = new Button( buttons, SWT.PUSH );
		cancel.setText( "Cancel" );
		cancel.addListener( SWT.Selection, event -> shell.dispose() );
		shell.setDefaultButton( integrate );
		Dialogs.run( shell );
		return panel.chosen;
	}
}
