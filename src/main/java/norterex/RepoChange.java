/*
 * Pairs a repository location with a path inside that repository.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record RepoChange(@NotNull RepositoryLocation location, @NotNull FilePathSpec path) {
}
