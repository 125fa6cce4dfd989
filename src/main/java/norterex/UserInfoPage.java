/*
 * Wizard page for the Git user name and email. setIdentity loads them from the given settings into
 * the panel, onApply copies the panel values back into the GitUserConfig, and storeIdentity saves
 * that config.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class UserInfoPage extends SetupWizardPage {

    private final GitUserConfig settings = new GitUserConfig();
    private final UserInfoPanel panel = new UserInfoPanel();

    public UserInfoPage(@NotNull SetupWizard setup) {
        super("User Information", setup);
    }

    @Override
    public String getDescription() {
        // On Windows the text shows only ".gitconfig"; other platforms add "~/" in front.
        String dest = PlatformFlags.isWindows() ? "" : "~/";
        return "User name and email will be stored as part of your commits. " + "Here you can configure the default values which are stored in "
                + dest + ".gitconfig.";
    }

    @NotNull
    @Override
    public Control createControl(@NotNull Composite parent) {
        return panel.createControl(getDialogContext(), parent);
    }

    @Override
    protected void onApply(@NotNull Runnable onFinished) {

        final Pair result = this.panel.getValues();

        this.settings.setUserName((String) result.first);
        this.settings.setUserEmail((String) result.second);
        onFinished.run();
    }

    /**
     * Returns the result of loadUserConfig. The panel is marked valid or invalid and filled either
     * way, and the wizard enables this page only when this returns true.
     */
    public boolean setIdentity(@NotNull GitSettings identity) {
        final boolean isValid = this.settings.loadUserConfig(identity);

        this.panel.setValid(isValid);
        this.panel.setValues(this.settings.getUserName(), this.settings.getUserEmail());

        return isValid;
    }

    /**
     * Saves whatever onApply last copied in. SetupWizard calls this on its executor during
     * applyAndRun.
     */
    public void storeIdentity(@NotNull GitSettings identity) {
        this.settings.saveUserConfig(identity);
    }
}
