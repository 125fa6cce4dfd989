package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of the numbered variables ($1, $2, ...) a key or mapping pattern matched.
 */
final class MatchResult {
	public static final MatchResult EMPTY = new MatchResult(Map.of());

	private final Map<Integer, String> groups;

	public MatchResult(@NotNull Map<Integer, String> groups) {
		this.groups = groups;
	}

	@Nullable
	public String get(int groupId) {
		return groups.get(groupId);
	}
}
