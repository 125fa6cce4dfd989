package norterex;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The requests a GitHub repository answers through an account's connection (GitHubClient).
 */
public interface QueryContext {
	@NotNull
	RepositoryModel getRepository();

	@NotNull
	GitHubConnection getConnection();

	/**
	 * @return what the request the factory builds answers
	 */
	@NotNull
	<T> T request(@NotNull RequestFactory factory) throws IOException;

	@NotNull
	Object query(@NotNull GitHubRequestFactory factory) throws IOException;

	/**
	 * @param perPage the page size, null for every page
	 * @return a page of pull requests, flagged when GitHub has more
	 */
	@NotNull
	FlaggedList<PullRequestNode> queryPage(@NotNull RequestFactory factory, @Nullable Integer perPage) throws IOException;

	/**
	 * @return the repository, its clone URL for the protocol and its parent
	 */
	@NotNull
	RepositoryRecord getSnapshot(@NotNull Protocol protocol) throws IOException;

	/**
	 * @throws IOException if the id is no node id GitHub could know
	 */
	void check(@NotNull String id) throws IOException;

	/**
	 * @throws NodeNotFoundException if GitHub knows no node of the id
	 */
	@NotNull
	PullRequestNode fetchNode(@NotNull String id) throws IOException;

	/**
	 * @param toNodeId the id GitHub knows a node under, of the id asked for
	 * @param filter   the pull requests to keep, null for all
	 */
	@NotNull
	List<PullRequestNode> fetchNodes(@NotNull Set<PullRequestNodeId> ids, @NotNull Function<String, String> toNodeId, @Nullable PullRequestFilter filter,
	                                 @Nullable Integer perPage) throws IOException;

	/**
	 * Opens a pull request with the entry's title, from its head branch into its base branch.
	 */
	@NotNull
	PullRequestNode add(@NotNull PullRequestNode entry) throws IOException;

	/**
	 * Closes the pull request.
	 */
	@NotNull
	PullRequestNode remove(@NotNull PullRequestNode entry) throws IOException;

	/**
	 * @param position the line in the pull request's diff of the file, as GitHub counts it from the file's first hunk
	 */
	@NotNull
	PostedComment postComment(@NotNull PullRequestNode pullRequest, @NotNull FilePathSpec path, int position, @NotNull String text) throws IOException;

	void deleteComment(@NotNull String id) throws IOException;

	/**
	 * Answers the comment in its thread, repeating its text.
	 */
	@NotNull
	PostedComment reply(@NotNull String commentId, @NotNull PullRequestNode pullRequest) throws IOException;
}
