/*
 * Adapts an ActionTarget and its argument into an ActionHandler: handle ignores its environment,
 * parameter, result, session, progress and listener arguments and only passes the stored target
 * and argument to ActionContext.perform.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class GitHubActionHandler extends ActionHandler {

	final ActionTarget handler;
	final String argument;
	final ActionParent parent;

	GitHubActionHandler(final ActionParent parent, final ServiceHub hub, final ActionTarget handler, final String argument) {
		super(hub);
		this.parent = parent;
		this.handler = handler;
		this.argument = argument;
	}

	@Override
	protected void handle(@NotNull GraphLayout env, @NotNull ActionContext context, @NotNull Parameters params, @NotNull Results results, @NotNull Details details, @NotNull Session session, @NotNull ProgressMonitor monitor, @NotNull LineListener resultLineListener, @NotNull ProcessContext processContext) {
		context.perform(handler, argument);
	}

}
