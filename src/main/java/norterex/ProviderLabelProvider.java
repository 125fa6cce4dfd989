/*
 * Supplies the labels for the provider selection combo: a HostingProvider shows its non-button
 * label, and any other element is taken as the preset entry.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

class ProviderLabelProvider extends ComboViewerBase
{
	final HostingProviderEditor owner;

	ProviderLabelProvider(HostingProviderEditor editor, String param, Composite parent)
	{
		super(param, parent);

		owner = editor;
	}

	@Override
	@NotNull
	protected String getText(@NotNull Object element)
	{
		if (element instanceof HostingProvider)
		{
			return ((HostingProvider) element).getLabel(false);
		} else
		{
			// A null presetName yields an empty label.
			return Strings.nullToEmpty(owner.presetName);
		}
	}
}
