package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the graph builder knows of the repository's branches: those My History and the pull requests see, and My
 * History's entries ({@link ContextFactory}).
 */
record Context2(@NotNull PullRequestInfo info, @NotNull RepositoryData repositoryData) {
}
