package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A path of a repository; {@link FilePathSpec#ROOT} is the whole repository.
 */
public record FileLocation(@NotNull RepositoryLocation root, @NotNull FilePathSpec path) {
}
