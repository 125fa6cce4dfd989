/*
 * A text column of repository rows that shows, for each row, the name of the row item's
 * repository.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class NameColumn2 extends TextColumn<RepositoryRow> {
	NameColumn2(GitHubProvider2 provider, String title) {
		super(title);
	}

	@Override
	public String getText(@NotNull RepositoryRow row) {
		return row.getItem().getRepository().getName();
	}
}
