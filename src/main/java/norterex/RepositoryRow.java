package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A GitHub repository as a row of the clone dialog's list.
 */
final class RepositoryRow implements RepositoryEntry {
	@NotNull
	private final RepositoryRecord item;

	RepositoryRow(@NotNull RepositoryRecord item) {
		this.item = item;
	}

	@NotNull
	public RepositoryRecord getItem() {
		return item;
	}

	@NotNull
	@Override
	public RemoteUrl getSelection() {
		return item.getSelection();
	}

	@NotNull
	@Override
	public String getName() {
		return item.getName();
	}
}
