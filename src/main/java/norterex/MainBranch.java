package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The branch features are integrated into: a local branch and, if it has one, the remote branch it follows.
 */
public final class MainBranch {

	@NotNull
	private final String name;
	@NotNull
	private final Ref2 localBranch;
	@Nullable
	private final Ref2 remoteBranch;

	public MainBranch( @NotNull String name, @NotNull Ref2 localBranch, @Nullable Ref2 remoteBranch ) {
		this.name = name;
		this.localBranch = localBranch;
		this.remoteBranch = remoteBranch;
	}

	@NotNull
	public String getName() {
		return name;
	}

	/**
	 * @return the remote branch, else the local one
	 */
	@NotNull
	public Ref2 getRemoteBranch() {
		return remoteBranch != null ? remoteBranch : localBranch;
	}

	@Nullable
	public ObjectKey getCommitId( @NotNull Repository4 refs ) {
		return refs.lookupObject( getRemoteBranch() );
	}

	/**
	 * @return the local branch against the remote one; null without remote branch or if one of them is missing
	 */
	@Nullable
	public MainBranchStatus getStatus( @NotNull Repository4 refs, @NotNull Repository3 repository ) throws RepoException {
		if( remoteBranch == null ) {
			return null;
		}
		ObjectKey local = refs.lookupObject( localBranch );
		ObjectKey remote = refs.lookupObject( remoteBranch );
		if( local == null || remote == null ) {
			return null;
		}
		return new MainBranchStatus( BranchComparer.relation( local, remote, repository ), localBranch, remoteBranch, local, remote );
	}
}
