package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * The bar above the refs: the repository's name, or in its place the filter field with its hide button. Each change of
 * the typed text goes to the filter listener; hiding the field clears it.
 */
class FilterBar
{
	final Composite control;
	final Label repoLabel;
	final Text filterField;
	final Button hideButton;
	final ShowFilterAction showAction = new ShowFilterAction( this );
	private boolean filterShown;

	FilterBar( @NotNull Composite parent, @NotNull String repositoryName, @NotNull Consumer<String> filterListener )
	{
		control = new Composite( parent, SWT.NONE );
		control.setLayout( new FilterBarLayout( this ) );
		repoLabel = new Label( control, SWT.NONE );
		repoLabel.setText( repositoryName );
		filterField = new Text( control, SWT.SEARCH );
		filterField.setMessage( "Filter" );
		filterField.addModifyListener( event -> filterListener.accept( filterField.getText() ) );
		hideButton = new Button( control, SWT.PUSH | SWT.FLAT );
		hideButton.setText( "Hide" );
		final HideFilterAction hideAction = new HideFilterAction( this );
		hideButton.addListener( SWT.Selection, event -> hideAction.run() );
		showControls();
	}

	void toggleFilter()
	{
		filterShown = !filterShown;
		if ( !filterShown )
		{
			filterField.setText( "" );
		}
		showControls();
		control.layout();
		if ( filterShown )
		{
			filterField.setFocus();
		}
	}

	private void showControls()
	{
		repoLabel.setVisible( !filterShown );
		filterField.setVisible( filterShown );
		hideButton.setVisible( filterShown );
	}
}
