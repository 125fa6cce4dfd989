package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Where and when a pull request was opened: its repository, and the time in milliseconds.
 */
public final class NodeLocation {
	@Nullable
	private final RepositoryModel repository;
	private final long timestamp;

	public NodeLocation(@Nullable RepositoryModel repository, long timestamp) {
		this.repository = repository;
		this.timestamp = timestamp;
	}

	@Nullable
	public RepositoryModel getRepository() {
		return repository;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
