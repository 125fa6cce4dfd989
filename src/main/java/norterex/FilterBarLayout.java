/*
 * Positions a FilterBar's repository label, filter field and hide button inside the bar, each
 * right-aligned and vertically centred. Both computeSize and layout read the three controls from
 * the owner's fields, so they must exist before the bar is laid out.
 */
package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

class FilterBarLayout extends Layout
{
	final FilterBar owner;

	FilterBarLayout( FilterBar owner )
	{
		super();
		this.owner = owner;
	}

	@Override
	protected Point computeSize( Composite composite, int widthHint, int heightHint, boolean flushCache )
	{
		final Point repoLabelSize = Tooltips.getPreferredSize( owner.repoLabel, flushCache );
		final Point filterSize = Tooltips.getPreferredSize( owner.filterField, flushCache );
		final Point hidingSize = Tooltips.getPreferredSize( owner.hideButton, flushCache );

		// Width counts only the filter field and hide button, not the label; height is the tallest
		// of the three, e.g. heights 15, 21 and 18 give 21.
		return new Point( filterSize.x + hidingSize.x, Geometry.max( repoLabelSize.y, filterSize.y, hidingSize.y ) );
	}

	@Override
	protected void layout( Composite composite, boolean flushCache )
	{
		final Point repoLabelSize = Tooltips.getPreferredSize( owner.repoLabel, flushCache );
		final Point filterSize = Tooltips.getPreferredSize( owner.filterField, flushCache );
		final Point hidingSize = Tooltips.getPreferredSize( owner.hideButton, flushCache );

		final Point compositeSize = composite.getSize();

		Tooltips.setBounds( compositeSize.x - repoLabelSize.x, ( compositeSize.y - repoLabelSize.y ) / 2, repoLabelSize.x, repoLabelSize.y, owner.repoLabel );

		// Label and button both end at the right edge; integer division puts an odd spare pixel
		// below the control.
		Tooltips.setBounds( compositeSize.x - hidingSize.x, ( compositeSize.y - hidingSize.y ) / 2, hidingSize.x, hidingSize.y, owner.hideButton );

		// the filter field sits left of the hide button and is limited in width
		final int filterWidth = Math.min( compositeSize.x - hidingSize.x, 200 * Metrics.getCharWidth( owner.filterField ) );
		// With a 500-pixel bar, a 20-pixel button and 7-pixel characters, the 1400 cap exceeds
		// 480, so the field spans x 0 to 480.
		Tooltips.setBounds( compositeSize.x - hidingSize.x - filterWidth, ( compositeSize.y - filterSize.y ) / 2, filterWidth, filterSize.y, owner.filterField );
	}
}
