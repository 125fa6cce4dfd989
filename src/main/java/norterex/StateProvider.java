/*
 * Interface for getting an optional State and a WorkTree root.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StateProvider {
	/**
	 * Marked nullable, so callers must handle a null result.
	 */
	@Nullable
	State findState();

	/**
	 * Marked non-null, so callers can use the result without a null check.
	 */
	@NotNull
	WorkTree getRoot();
}
