package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A review comment posted to a pull request: its node id and when it was created.
 */
public final class PostedComment implements PullRequestRun {
	@NotNull
	private final String id;
	@NotNull
	private final Date createdAt;

	public PostedComment(@NotNull String id, @NotNull Date createdAt) {
		this.id = id;
		this.createdAt = createdAt;
	}

	@NotNull
	@Override
	public String getId() {
		return id;
	}

	@NotNull
	@Override
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return null: GitHub answers a comment it refuses with a GraphQL error, which the request throws, so a posted
	 * comment carries none
	 */
	@Nullable
	public String getError() {
		return null;
	}
}
