package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A repository by its location, as PullRequestStore keeps its pull requests.
 */
public record RepoKey(@NotNull Path directory) {
}
