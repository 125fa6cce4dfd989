/*
 * Action that shows or hides the owning bar's filter field through its toggle.
 */
package norterex;

class HideFilterAction extends AbstractAction
{
	final FilterBar owner;

	HideFilterAction( FilterBar owner )
	{
		super();
		this.owner = owner;
	}

	@Override
	protected void perform()
	{
		owner.toggleFilter();
	}
}
