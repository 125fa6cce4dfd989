/*
 * Dialog action whose perform step runs the Runnable it was given at construction.
 */
package norterex;

class ContinueAction extends AbstractAction {
	final Runnable action;
	final GitHubConfigEditor editor;

	ContinueAction(GitHubConfigEditor editor, Runnable action) {
		this.editor = editor;
		this.action = action;
	}

	@Override
	protected void perform() {
		this.action.run();
	}
}
