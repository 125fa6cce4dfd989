/*
 * Creates a PullRequestNode from a repository, an optional user, non-null base and head refs, and
 * a commit key.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface PullRequestFactory {
	
	public PullRequestNode create(RepositoryModel repository, @Nullable UserRef user, @NotNull Ref2 base, @NotNull Ref2 head, @NotNull ObjectKey commit);
	
}
