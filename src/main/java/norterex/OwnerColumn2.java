/*
 * A table column whose text is the organization name of each row's repository.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class OwnerColumn2 extends TextColumn<RepositoryRow> {
	OwnerColumn2(GitHubProvider2 provider, String title) {
		super(title);
	}

	@Override
	public String getText(@NotNull RepositoryRow row) {
		return row.getItem().getRepository().getOrganizationName();
	}
}
