package norterex;

import org.jetbrains.annotations.NotNull;

class NameColumn2 extends TextColumn<RepositoryRow> {
	final GitHubProvider2 provider;

	NameColumn2(GitHubProvider2 provider, String title) {
		super(title);
		this.provider = provider;
	}

	@Override
	public String getText(@NotNull RepositoryRow row) {
		return row.getItem().getRepository().getName();
	}
}
