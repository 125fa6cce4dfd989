/*
 * Immutable list entry pairing an AzureRepo with a display name, a selection URL and an optional
 * parent repository.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AzureRepoEntry implements RepositoryEntry
{
	public AzureRepoEntry( final @NotNull AzureRepo repository,
		final @NotNull String name,
		final @NotNull RemoteUrl url,
		final @Nullable AzureRepo parent ) {
		this.repository = repository;
		this.name = name;
		this.url = url;
		this.parent = parent;
	}

	@Override
	public String toString() {
		return repository.toString();
	}

	@Override
	public @NotNull RemoteUrl getSelection() {
		return url;
	}

	@Override
	public @NotNull String getName() {
		// Returns the repository's "project/repo" path, not the constructor's name argument; that
		// value is returned by getName2.
		return repository.getPath();
	}

	public @NotNull AzureRepo getRepository() {
		return repository;
	}

	public @NotNull String getName2() {
		return name;
	}

	public @Nullable AzureRepo getParent() {
		return parent;
	}

	private final AzureRepo repository;
	private final String    name;
	private final RemoteUrl url;
	private final AzureRepo parent;
}
