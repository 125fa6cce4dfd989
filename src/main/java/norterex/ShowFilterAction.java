package norterex;

class ShowFilterAction extends AbstractAction
{
	final FilterBar owner;

	ShowFilterAction( FilterBar owner )
	{
		super();
		this.owner = owner;

		setImage( com.syntevo.norterex.Images.getFilterIcon() );
		setToolTip( "Show filter input field." );
	}

	@Override
	protected void perform()
	{
		owner.toggleFilter();
	}
}
