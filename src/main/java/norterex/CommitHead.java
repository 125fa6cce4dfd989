package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The commit a branch of a pull request is at.
 */
public final class CommitHead {
	@NotNull
	private final ObjectKey sha;

	public CommitHead(@NotNull ObjectKey sha) {
		this.sha = sha;
	}

	@NotNull
	public ObjectKey getSha() {
		return sha;
	}
}
