/*
 * Holds the result of comparing a local main branch with its remote one: their relation, both refs
 * and the commit id each ref pointed to.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A local main branch against its remote branch.
 */
public final class MainBranchStatus {

	/**
	 * How the local commit stands against the remote commit, as worked out by whoever builds this
	 * status.
	 */
	@NotNull
	public final BranchRelation relation;
	@NotNull
	public final Ref2 localBranch;
	@NotNull
	public final Ref2 remoteBranch;
	@NotNull
	public final ObjectKey localCommitId;
	@NotNull
	public final ObjectKey remoteCommitId;

	MainBranchStatus( @NotNull BranchRelation relation, @NotNull Ref2 localBranch, @NotNull Ref2 remoteBranch, @NotNull ObjectKey localCommitId, @NotNull ObjectKey remoteCommitId ) {
		this.relation = relation;
		this.localBranch = localBranch;
		this.remoteBranch = remoteBranch;
		this.localCommitId = localCommitId;
		this.remoteCommitId = remoteCommitId;
	}
}
