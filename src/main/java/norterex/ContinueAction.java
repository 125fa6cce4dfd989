package norterex;

class ContinueAction extends ActionBase {
	final Runnable action;
	final GitHubConfigEditor editor;

	ContinueAction(GitHubConfigEditor editor, Runnable action) {
		this.editor = editor;
		this.action = action;
	}

	@Override
	protected void run() {
		this.action.run();
	}
}
