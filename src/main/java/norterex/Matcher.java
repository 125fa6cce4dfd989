package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Matches a path or leaves it undecided.
 */
public interface Matcher {

	/**
	 * @return null when undecided
	 */
	@Nullable
	Boolean match();

	static boolean matches(@NotNull Matcher matcher, boolean undecided) {
		final Boolean match = matcher.match();
		return match != null ? match : undecided;
	}
}
