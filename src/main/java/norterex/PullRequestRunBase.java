/*
 * Base for runs linked to pull requests. It registers a RunId built from the repository and the
 * numeric run id with RunBase. It also keeps the name, creation date and node details. Hashing and
 * run equality use exactly these three values.
 */
package norterex;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public abstract class PullRequestRunBase extends RunBase implements PullRequestRunInfo {

	@NotNull
	private final String name;
	@NotNull
	private final Date createdAt;
	@NotNull
	private final PullRequestNodeId details;

	protected PullRequestRunBase(@NotNull final RepositoryModel repository, @NotNull final String name, final long runId, @NotNull final ObjectKey key, @NotNull final Date createdAt, @NotNull final RunStatus status, @NotNull final String url, final boolean isPullRequest, @NotNull final PullRequestNodeId details) {
		super(new RunId(repository, runId), key, createdAt, status, url, isPullRequest);

		this.name = name;
		this.createdAt = createdAt;
		this.details = details;
	}

	@NotNull
	@Override
	public final String getName() {
		return name;
	}

	@NotNull
	@Override
	public final Date getCreatedAt() {
		return createdAt;
	}

	@Override
	protected int computeHashCode() {
		// XOR of the three hashes, matching equalsRun, which compares the same three values.
		return name.hashCode() ^ createdAt.hashCode() ^ hashDetails(details);
	}

	@Override
	protected boolean equalsRun(final RunBase runB) {
		// Only name, creation date and details are compared here; the key, status and url handed
		// to RunBase take no part in this comparison.
		final PullRequestRunBase openMergeRequestB = (PullRequestRunBase) runB;
		return Objects.equals(createdAt, openMergeRequestB.createdAt) && Objects.equals(name, openMergeRequestB.name) && detailsEqual(details, openMergeRequestB.details);
	}

	@NotNull
	public final PullRequestNodeId getDetails() {
		return details;
	}

}
