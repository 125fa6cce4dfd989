/*
 * Table column showing each row's project path with its namespace, read through the NodeWrapper's
 * node; getText casts every item to NodeWrapper.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class NamespaceColumn extends TextColumn {
	final GitLabProvider provider;

	NamespaceColumn(GitLabProvider provider, String title) {
		super(title);
		this.provider = provider;
	}

	public String getNamespaceName(@NotNull NodeWrapper wrapper) {
		return wrapper.getNode().getProject().getPathWithNamespace();
	}

	@Override
	public String getText(@NotNull Object item) {
		return this.getNamespaceName((NodeWrapper) item);
	}
}
