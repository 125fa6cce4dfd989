/*
 * A two-column composite row: a key label ending in a colon, then a value cell that takes the
 * remaining width. The factory chosen fixes whether the value cell is a plain Label or a Link;
 * exactly one of the two fields is non-null, and setValue writes to whichever one exists. Clicking
 * the link passes its href to Program.launch.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;

/**
 * One "key: value" row; the value may be a link that opens it.
 */
public final class InfoRow extends Composite
{
	@NotNull
	public static InfoRow create( @NotNull String key, @NotNull Composite parent )
	{
		return new InfoRow( key, false, parent );
	}

	@NotNull
	public static InfoRow createLink( @NotNull String key, @NotNull Composite parent )
	{
		return new InfoRow( key, true, parent );
	}

	private final Label valueLabel;
	private final Link valueLink;

	private InfoRow( @NotNull String key, boolean link, @NotNull Composite parent )
	{
		super( parent, SWT.NONE );
		final GridLayout layout = new GridLayout( 2, false );
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout( layout );

		final Label keyLabel = new Label( this, SWT.NONE );
		keyLabel.setText( key + ":" );

		if( link )
		{
			valueLabel = null;
			valueLink = new Link( this, SWT.NONE );
			valueLink.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
			// event.text is the href of the clicked anchor, which setValue fills with the escaped
			// value.
			valueLink.addListener( SWT.Selection, event -> Program.launch( event.text ) );
		}
		else
		{
			valueLink = null;
			valueLabel = new Label( this, SWT.NONE );
			valueLabel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		}
	}

	public void setValue( @NotNull String value )
	{
		if( valueLink != null )
		{
			// Doubling & keeps it literal in SWT link text, and &lt; stops < from opening a tag;
			// quotes are escaped as &quot; only inside the href attribute.
			final String escaped = value.replace( "&", "&&" ).replace( "<", "&lt;" );
			valueLink.setText( "<a href=\"" + escaped.replace( "\"", "&quot;" ) + "\">" + escaped + "</a>" );
		}
		else
		{
			valueLabel.setText( value );
		}
	}
}
