/*
 * Item selector for MainBranch values that labels each entry with the branch's name and keeps a
 * reference to its owning MainBranchPanel.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

class BranchNameSelector extends ItemSelector<MainBranch> {

	final MainBranchPanel owner;

	BranchNameSelector( MainBranchPanel owner, String id, Composite parent ) {
		super( id, parent );

		this.owner = owner;
	}

	@NotNull
	@Override
	protected String getBranchName( @NotNull MainBranch value ) {
		return value.getName();
	}
}
