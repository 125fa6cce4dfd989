package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A run by its repository and its number there.
 */
public record RunId(@NotNull RepositoryModel repository, long id) {
}
