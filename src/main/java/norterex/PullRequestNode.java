package norterex;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A GitHub pull request as GitHub's {@code PullRequest} node describes it: its node id, title, state, author,
 * assignees and requested reviewers, the states of its reviews, base and head branches and the state of the checks of its
 * head commit.
 */
public final class PullRequestNode implements PullRequestRun {
	@NotNull
	private final String id;
	private final long number;
	@NotNull
	private final String title;
	private final boolean open;
	@NotNull
	private final Date createdAt;
	@Nullable
	private final UserRef author;
	@NotNull
	private final Set<UserRef> assignees;
	@NotNull
	private final Set<UserRef> reviewers;
	@NotNull
	private final Set<ReviewState> statuses;
	@NotNull
	private final PullRequestBranch base;
	@NotNull
	private final PullRequestBranch head;
	@NotNull
	private final Collection<RunStatus> checkStates;

	public PullRequestNode(@NotNull String id, long number, @NotNull String title, boolean open, @NotNull Date createdAt, @Nullable UserRef author,
	                       @NotNull Set<UserRef> assignees, @NotNull Set<UserRef> reviewers, @NotNull Set<ReviewState> statuses, @NotNull PullRequestBranch base,
	                       @NotNull PullRequestBranch head, @NotNull Collection<RunStatus> checkStates) {
		this.id = id;
		this.number = number;
		this.title = title;
		this.open = open;
		this.createdAt = createdAt;
		this.author = author;
		this.assignees = assignees;
		this.reviewers = reviewers;
		this.statuses = statuses;
		this.base = base;
		this.head = head;
		this.checkStates = checkStates;
	}

	@NotNull
	@Override
	public String getId() {
		return id;
	}

	public long getNumber() {
		return number;
	}

	@NotNull
	public String getTitle() {
		return title;
	}

	public boolean isOpen() {
		return open;
	}

	@NotNull
	@Override
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return null for a user GitHub no longer knows
	 */
	@Nullable
	public UserRef getAuthor() {
		return author;
	}

	@NotNull
	public Set<UserRef> getAssignees() {
		return assignees;
	}

	@NotNull
	public Set<UserRef> getReviewers() {
		return reviewers;
	}

	@NotNull
	public Set<ReviewState> getStatuses() {
		return statuses;
	}

	/**
	 * @return the repository the pull request belongs to (its base), and when it was opened
	 */
	@NotNull
	public NodeLocation getLocation() {
		return new NodeLocation(base.getRepository(), createdAt.getTime());
	}

	/**
	 * @return whether the pull request's head repository was deleted, so that its commits can't be matched any longer
	 */
	static boolean isUnmatched(@NotNull PullRequestNode pullRequest) {
		return pullRequest.head.getRepository() == null;
	}

	@NotNull
	public PullRequestBranch getBaseRepo() {
		return base;
	}

	@NotNull
	public PullRequestBranch getHead() {
		return head;
	}

	/**
	 * @return the states of the check suites of the head commit
	 */
	@NotNull
	public Collection<RunStatus> getCheckStates() {
		return checkStates;
	}

	@Override
	public String toString() {
		return id + " " + title;
	}
}
