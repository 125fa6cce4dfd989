package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A GitHub repository as GitHub lists it: its node id, and the URL to clone it with over the account's protocol.
 */
public final class RepositoryRecord implements RepositoryEntry {
	@NotNull
	private final String key;
	@NotNull
	private final RepositoryModel repository;
	@NotNull
	private final RemoteUrl cloneUrl;

	public RepositoryRecord(@NotNull String key, @NotNull RepositoryModel repository, @NotNull RemoteUrl cloneUrl) {
		this.key = key;
		this.repository = repository;
		this.cloneUrl = cloneUrl;
	}

	@NotNull
	public String getKey() {
		return key;
	}

	@NotNull
	public RepositoryModel getRepository() {
		return repository;
	}

	@NotNull
	@Override
	public RemoteUrl getSelection() {
		return cloneUrl;
	}

	@NotNull
	@Override
	public String getName() {
		return repository.getName();
	}
}
