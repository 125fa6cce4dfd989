package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One side of a pull request: the repository, the branch and its commit.
 */
public final class PullRequestBranch {
	@Nullable
	private final RepositoryModel repository;
	@NotNull
	private final Ref2 ref;
	@NotNull
	private final CommitHead commitRef;

	public PullRequestBranch(@Nullable RepositoryModel repository, @NotNull Ref2 ref, @NotNull CommitHead commitRef) {
		this.repository = repository;
		this.ref = ref;
		this.commitRef = commitRef;
	}

	/**
	 * @return null for a head repository that was deleted
	 */
	@Nullable
	public RepositoryModel getRepository() {
		return repository;
	}

	@NotNull
	public Ref2 getRef() {
		return ref;
	}

	@NotNull
	public CommitHead getCommitRef() {
		return commitRef;
	}
}
