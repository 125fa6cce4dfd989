/*
 * Reports enabled exactly when the editor's enterprise checkbox is selected; that checkbox must
 * already exist.
 */
package norterex;

class GitHubEnterpriseEnabler extends ControlEnabler {
	final GitHubConfigEditor editor;

	GitHubEnterpriseEnabler(GitHubConfigEditor editor) {
		this.editor = editor;
	}

	@Override
	protected boolean isEnabled() {
		return this.editor.enterpriseCheckbox.isSelected();
	}
}
