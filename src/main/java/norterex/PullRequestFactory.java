package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface PullRequestFactory {
	
	public PullRequest create(RepositoryModel repository, @Nullable RefTarget user, @NotNull Ref base, @NotNull Ref head, @NotNull ObjectKey commit);
	
}
