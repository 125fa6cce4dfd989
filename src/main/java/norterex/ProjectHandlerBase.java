package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Refreshes what a hosting service knows about a repository window's repositories (GithubProjectHandler for GitHub).
 */
public abstract class ProjectHandlerBase {
	protected ProjectHandlerBase(@NotNull ServiceHub context) {
	}

	public abstract ProjectKind getKind();

	/**
	 * @param allowedRepositories the repositories to refresh, null for all
	 */
	@NotNull
	public abstract ProjectRefresher createRefresher(@NotNull ContentSource project, boolean forceRefresh, @Nullable Set<RepositoryModel> allowedRepositories,
	                                                 ProjectOptions forceEnable, RefreshCallback callback, ServiceHub context, ProcessContext frame);

	/**
	 * @return whether the window has a repository of the service
	 */
	public abstract boolean isConfigured(@NotNull ContentSource project, @NotNull ServiceHub context);

	public abstract ProjectProvider getProvider();
}
