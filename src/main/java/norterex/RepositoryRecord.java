package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A GitHub repository as GitHub lists it: its node id, the URL to clone it with over the account's protocol, and
 * the repository it is a fork of.
 */
public final class RepositoryRecord implements RepositoryEntry {
	@NotNull
	private final String key;
	@NotNull
	private final RepositoryModel repository;
	@NotNull
	private final RemoteUrl cloneUrl;
	@Nullable
	private final RepositoryModel parent;

	/**
	 * @param parent the repository this one is a fork of, if known
	 */
	public RepositoryRecord(@NotNull String key, @NotNull RepositoryModel repository, @NotNull RemoteUrl cloneUrl, @Nullable RepositoryModel parent) {
		this.key = key;
		this.repository = repository;
		this.cloneUrl = cloneUrl;
		this.parent = parent;
	}

	@NotNull
	public String getKey() {
		return key;
	}

	@NotNull
	public RepositoryModel getRepository() {
		return repository;
	}

	@Nullable
	public RepositoryModel getParentRepository() {
		return parent;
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
