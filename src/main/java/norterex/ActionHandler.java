package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Handles an action link of a hosting service in a repository window (GitHubActionHandler).
 */
public abstract class ActionHandler {
	@NotNull
	protected final ServiceHub hub;

	protected ActionHandler(@NotNull ServiceHub hub) {
		this.hub = hub;
	}

	protected abstract void handle(@NotNull GraphLayout env, @NotNull ActionContext context, @NotNull Parameters params, @NotNull Results results,
	                               @NotNull Details details, @NotNull Session session, @NotNull ProgressMonitor monitor, @NotNull LineListener resultLineListener,
	                               @NotNull ProcessContext processContext);
}
