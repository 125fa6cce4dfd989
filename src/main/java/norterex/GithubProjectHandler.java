/*
 * Plugs GitHub into the project-handling framework. It reports the GITHUB kind and answers whether
 * a content source has GitHub configured by delegating to GitHubOperationBase. For each refresh it
 * builds a GithubProjectRefresher.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class GithubProjectHandler extends ProjectHandlerBase {
	
	public GithubProjectHandler(@NotNull final ServiceHub context) {
		super(context);
	}
	
	@Override
	public ProjectKind getKind() {
		return ProjectKind.GITHUB;
	}
	
	/**
	 * The forceEnable argument is not passed on. The refresher receives the other inputs in its
	 * own constructor order (callback before forceRefresh).
	 */
	@NotNull
	@Override
	public ProjectRefresher createRefresher(@NotNull final ContentSource project, final boolean forceRefresh, final Set<RepositoryModel> allowedRepositories, final ProjectOptions forceEnable, final RefreshCallback callback, final ServiceHub context, final ProcessContext frame) {
		return new GithubProjectRefresher(project, callback, forceRefresh, allowedRepositories, context, frame);
	}
	
	@Override
	public boolean isConfigured(@NotNull final ContentSource project, @NotNull final ServiceHub context) {
		return GitHubOperationBase.isConfigured(project, context);
	}
	
	@Override
	public ProjectProvider getProvider() {
		return ProjectProvider.INSTANCE;
	}
	
}
