package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A choice among items by their branch names: a label (the id) and a read-only combo, the first item chosen.
 */
abstract class ItemSelector<T> {
	@NotNull final Combo combo;
	@NotNull private List<T> items = List.of();

	protected ItemSelector( @NotNull String id, @NotNull Composite parent ) {
		new Label( parent, SWT.NONE ).setText( id );
		combo = new Combo( parent, SWT.READ_ONLY );
	}

	@NotNull
	protected abstract String getBranchName( @NotNull T value );

	void setItems( @NotNull List<T> items ) {
		this.items = List.copyOf( items );
		combo.setItems( items.stream().map( this::getBranchName ).toArray( String[]::new ) );
		if( !items.isEmpty() ) {
			combo.select( 0 );
		}
	}

	@Nullable
	T getSelectedItem() {
		final int index = combo.getSelectionIndex();
		return index >= 0 ? items.get( index ) : null;
	}
}
