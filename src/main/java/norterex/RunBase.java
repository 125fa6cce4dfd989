package norterex;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CI run of a commit: its id, the commit, when it ran, its state and page, and whether it ran for a pull request.
 * Runs are equal when all of that and what the subclass adds are.
 */
public abstract class RunBase {
	@NotNull
	private final RunId id;
	@NotNull
	private final ObjectKey commit;
	@NotNull
	private final Date date;
	@NotNull
	private final RunStatus status;
	@NotNull
	private final String url;
	private final boolean pullRequest;

	protected RunBase(@NotNull RunId id, @NotNull ObjectKey commit, @NotNull Date date, @NotNull RunStatus status, @NotNull String url, boolean pullRequest) {
		this.id = id;
		this.commit = commit;
		this.date = date;
		this.status = status;
		this.url = url;
		this.pullRequest = pullRequest;
	}

	protected abstract int computeHashCode();

	/**
	 * @param run a run of this class
	 */
	protected abstract boolean equalsRun(RunBase run);

	protected static int hashDetails(@Nullable PullRequestNodeId details) {
		return Objects.hashCode(details);
	}

	protected static boolean detailsEqual(@Nullable PullRequestNodeId first, @Nullable PullRequestNodeId second) {
		return Objects.equals(first, second);
	}

	@Override
	public final boolean equals(Object obj) {
		return obj instanceof RunBase run && run.getClass() == getClass() && run.id.equals(id) && run.commit.equals(commit) && run.date.equals(date)
		       && run.status == status && run.url.equals(url) && run.pullRequest == pullRequest && equalsRun(run);
	}

	@Override
	public final int hashCode() {
		return id.hashCode() ^ computeHashCode();
	}
}
