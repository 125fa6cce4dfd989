/*
 * Table column showing each row's project name, read through the NodeWrapper's node; getText casts
 * every item to NodeWrapper.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class NameColumn3 extends TextColumn {
	final GitLabProvider provider;

	NameColumn3(GitLabProvider provider, String title) {
		super(title);
		this.provider = provider;
	}

	public String getRepositoryName(@NotNull NodeWrapper wrapper) {
		return wrapper.getNode().getProject().getName();
	}

	@Override
	public String getText(@NotNull Object item) {
		return this.getRepositoryName((NodeWrapper) item);
	}
}
