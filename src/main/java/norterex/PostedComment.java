package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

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
}
