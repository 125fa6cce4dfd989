package norterex;

import org.jetbrains.annotations.NotNull;

class OwnerColumn2 extends TextColumn<RepositoryRow> {
	final GitHubProvider2 provider;

	OwnerColumn2(GitHubProvider2 provider, String title) {
		super(title);
		this.provider = provider;
	}

	@Override
	public String getText(@NotNull RepositoryRow row) {
		return row.getItem().getRepository().getOrganizationName();
	}
}
