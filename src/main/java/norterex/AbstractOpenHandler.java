package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens what an item of a view selects, as a request asks.
 */
public abstract class AbstractOpenHandler {

	@NotNull
	protected final Settings settings;

	protected AbstractOpenHandler(@NotNull Settings settings) {
		this.settings = settings;
	}

	protected abstract boolean canOpen(@NotNull Item item, @NotNull OpenRequest request);

	protected abstract boolean isAvailable(@NotNull Item item, @Nullable OpenRequest request);

	protected abstract void open(@NotNull Item item, @NotNull OpenRequest request);

	/**
	 * @return whether there is a request and the item can be opened for it.
	 */
	protected final boolean isApplicable(@NotNull Item item, @Nullable OpenRequest request) {
		return request != null && canOpen(item, request);
	}
}
