package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit compared with its first parent: what a diff of one of its files shows.
 */
public record CommitRef(@NotNull ObjectKey commit, @Nullable ObjectKey parent) {
}
