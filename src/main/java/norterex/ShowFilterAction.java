/*
 * Action carrying the filter icon and a description; each perform call toggles the owning filter
 * bar's field, exactly as the hide action does.
 */
package norterex;

class ShowFilterAction extends AbstractAction
{
	final FilterBar owner;

	ShowFilterAction( FilterBar owner )
	{
		super();
		this.owner = owner;

		setIcon( com.syntevo.norterex.Icons.getFilterIcon() );
		setDescription( "Show filter input field." );
	}

	@Override
	protected void perform()
	{
		owner.toggleFilter();
	}
}
