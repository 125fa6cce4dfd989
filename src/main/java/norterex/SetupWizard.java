/*
 * Runs the first-start setup dialog. It builds the Git selection, executable, user, SSH, summary
 * and import pages, and onFinish fills the summary and starts a Git search. applyAndRun writes the
 * startup mode, view defaults, imported settings and Git identity into the application settings.
 * All pages share one GitSettings object: applyPath updates it, and the user page loads it and
 * later saves it. Imported settings reach the pages list from a RefreshLoader on the executor, so
 * both sides lock that list.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import com.syntevo.norterex.transport.ssh.SshSettings;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SetupWizard extends AbstractWizardDialog {

    /**
     * RefreshLoader and applyAndRun both synchronize on this list itself.
     */
    final List pages = new ArrayList<>();
    private final ProgressRunner taskRunner;
    private final GitSettings identity;
    private final SshSettings sshConfig;
    private final ApplicationContext context;
    private final ApplicationSettings repository;
    private final SettingsMigration gitConfig;
    private final SetupStore store;
    private final Executor executor;
    private final ImportLoader loader;
    private GitSelectionPage gitPage;
    private GitExecutablePage executablePage;
    private UserInfoPage userPage;
    private SshTransportPage sshPage;
    private SummaryPage summaryPage;
    private StartupMode mode;
    private ImportSettingsPage settingsPage;

    public SetupWizard(@NotNull LicenseStatus licenseStatus, @NotNull ActivationManager activationFlow, @NotNull SetupStore store, @NotNull ApplicationContext context, @NotNull Executor executor, @NotNull ProcessContext pctx) {
        super("sgSetup", licenseStatus, activationFlow, executor, pctx);

        this.context = context;
        this.repository = context.getSettings();
        this.gitConfig = context.getSettingsMigration();
        this.store = store;
        this.executor = executor;
        this.identity = repository.getGitSettings();
        this.sshConfig = repository.getSshSettings();
        // The loader gets this wizard so that its results land in pages. It is started in
        // createPages and cancelled in applyAndRun.
        this.loader = new RefreshLoader(this, new GitSettingsSource(context.getSettings().getGitSettings()));

        this.taskRunner = new ProgressRunner(this, false, false, executor);

        this.setTitle("Setup " + Product.getName() + " " + ProductVersion.getInstance().getDisplayString());
        this.getHeader().setImage(SetupResources.getIcon());
    }

    @Override
    protected void createPages() {
        this.gitPage = new GitSelectionPage(SetupResources.get(null), this.store, this, GitSelectionMode.DEFAULT);
        this.executablePage = new GitExecutablePage(this, this.executor, this.taskRunner, this.getProcessContext());
        this.userPage = new UserInfoPage(this);
        this.sshPage = new SshTransportPage(this);
        this.summaryPage = new SummaryPage(this);
        this.settingsPage = new ImportSettingsPage(this, this.repository, this.store);

        // The import runs on the executor, and only when a settings migration is pending.
        if (this.gitConfig.isPending()) {
            this.executor.execute(() -> {
                this.loader.start(this.settingsPage.getImportSource());
            });
        }
    }

    @NotNull
    @Override
    protected WizardStep getFirstPage() {
        return this.gitPage;
    }

    @Override
    protected void onFinish() {
        this.summaryPage.init(this.getStartupInfo());
        this.searchGit(false);
    }

    @Override
    protected void applyOption(boolean selected) {
        this.settingsPage.setOptionSelected(selected);
    }

    @Override
    protected void onOpen(@NotNull Shell shell) {
        super.onOpen(shell);
        this.taskRunner.activate();
    }

    @Override
    protected void applyAndRun() {
        // Cancelling first stops further settings from being added while the ones below are
        // applied.
        this.loader.cancel();

        // Each default below depends only on whether mode is log or wt. With wt, the file table
        // and commit view get false and the working tree gets true.
        this.repository.getStartupSettings().setMode(this.mode);
        this.repository.getWindowSettings().getLogSettings().setPreferred(this.mode == StartupMode.log);

        this.context.getLayoutSettings().getPerspective().apply(PerspectiveLayout.create(false, this.mode == StartupMode.wt));

        FileTableDefaults.apply((this.mode != StartupMode.wt), this.context.getUiSettings().getRefreshSettings());
        CommitViewDefaults.apply(this.context.getUiSettings().getColumnSettings(), this.mode != StartupMode.wt);
        WorkingTreeDefaults.apply(this.mode == StartupMode.wt, this.context.getUiSettings().getRefreshSettings());
        ArrayList listeners;
        // The list is copied under the lock so the import can be applied without holding the lock.
        synchronized (this.pages) {
            listeners = new ArrayList(this.pages);
        }
        ImportedSetting.applyAll(this.gitConfig, listeners);
        // The identity is written on the executor, so this method returns without waiting for that
        // write.
        this.executor.execute(() -> {
            this.userPage.storeIdentity(this.identity);
        });
    }

    @Override
    protected void handleEvent(@NotNull LicenseInfo2 status) {

        // A hobby license resets the feature settings before the base class handles the event.
        if (status.getType() == LicenseType.hobby) {
            this.context.getUiSettings().getFeatureSettings().reset();
        }

        super.handleEvent(status);
    }

    public void searchGit(boolean mustUseGivenExecutable) {
        this.taskRunner.run("Looking for a Git installation", "Please wait a few moments while searching for a Git installation.", new GitSearchTask(this, this.store, this.executor, this.gitPage, this.identity, mustUseGivenExecutable, this.getProcessContext()));
    }

    /**
     * If builtin Git is used or the path is null, the action opens the executable page. Otherwise
     * it opens the user page when applyPath enabled it, and the SSH page if not.
     */
    public ContextAction createApplyAction(@Nullable Path executablePath, boolean checkGitFlow, boolean useBuiltinGit) {
        final ContextAction applyer = ctx -> {
            this.executablePage.setExecutable(executablePath, checkGitFlow);
            applyPath(executablePath, checkGitFlow);

            if (useBuiltinGit || executablePath == null) {
                this.showPage(executablePage);
            } else {
                if (isPageEnabled(this.userPage)) {
                    this.showPage(userPage);
                } else {
                    this.showPage(sshPage);
                }
            }
        };

        return applyer;
    }

    /**
     * The user page is enabled only when a path is given and setIdentity reports the loaded user
     * config as valid. A null path always disables that page.
     */
    public void applyPath(@Nullable Path path, boolean useGitFlow) {
        this.identity.setExecutable(path);
        this.identity.setGitFlow(useGitFlow);

        boolean dirty = false;
        if (path != null) {
            dirty = this.userPage.setIdentity(this.identity);
        }
        this.setPageEnabled(this.userPage, dirty);
    }

    public void setSshEnabled(boolean enabled) {
        this.sshConfig.setEnabled(enabled);
    }

    /**
     * applyAndRun reads this value, and the field starts as null, so it must be set before apply.
     */
    public void setMode(@NotNull StartupMode mode) {
        this.mode = mode;
    }
}
