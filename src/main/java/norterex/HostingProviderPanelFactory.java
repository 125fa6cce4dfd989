package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HostingProviderPanelFactory
{
	boolean accepts(@NotNull RemoteUrl url, @NotNull ProcessContext ctx);

	@NotNull
	Composite buildPanel(@NotNull Composite parent, @NotNull PageContext page);

	/**
	 * @return a descriptor, or {@code null} if there is none
	 */
	@Nullable
	PanelDescriptor getDescriptor();
}
