package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What a history-rewriting command produced: the commits to select afterwards.
 */
public record ExecutionResult(@NotNull Set<ObjectKey> newCommits) {
}
