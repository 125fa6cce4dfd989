/*
 * Exposes the current State and receives each replacement; the old state may be null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StateObserver {
	@NotNull
	State getState();

	void onStateChanged(@Nullable State oldState, @NotNull State newState);
}
