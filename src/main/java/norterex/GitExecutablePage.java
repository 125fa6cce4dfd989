/*
 * A setup wizard page that embeds a Git executable selector and, on apply, verifies the chosen
 * path in the background. setExecutable may run before the controls exist: it always stores the
 * path and the git-flow flag, and it pushes them into the selector only after createControl has
 * run, which replays the stored values. onApply reads the selector and reports errors itself. A
 * valid path goes to a GitExecutableVerifier, run by the task runner together with onFinished and
 * this page.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user point at a Git executable, which is verified before the wizard goes on.
 */
final class GitExecutablePage extends SetupWizardPage implements VerificationHost {

    private final SetupWizard setup;
    private final Executor executor;
    private final ProgressRunner taskRunner;
    private final GitExecutableSelector selector;
    private Path executable;
    private boolean gitFlow;
    /**
     * Set by createControl. Until then, setExecutable only stores its values, because the
     * selector's widgets don't exist yet.
     */
    private boolean created;

    GitExecutablePage(@NotNull SetupWizard setup, @NotNull Executor executor, @NotNull ProgressRunner taskRunner, @NotNull ProcessContext context) {
        super("Git Executable", setup);
        this.setup = setup;
        this.executor = executor;
        this.taskRunner = taskRunner;
        this.selector = new GitExecutableSelector(true, executor);
    }

    @Override
    public String getDescription() {
        return "Specify the Git executable; Git " + GitExecutableVerifier.minimumVersion + " or newer is required.";
    }

    @NotNull
    @Override
    public Control createControl(@NotNull Composite parent) {
        final Composite panel = CompositeUtils.createComposite(parent);
        selector.createPanel(executable != null ? executable.toString() : "", getDialogContext(), null, panel);
        created = true;
        // Replays the values given before the controls existed, so that they show in the selector.
        setExecutable(executable, gitFlow);
        return panel;
    }

    void setExecutable(@Nullable Path executable, boolean gitFlow) {
        this.executable = executable;
        this.gitFlow = gitFlow;
        if (created) {
            // A non-null executable becomes the only search result, and null gives an empty list.
            selector.applySearchResults(executable, executable != null ? List.of(executable) : List.of());
            selector.setSystemGitSelected(gitFlow);
        }
    }

    @Override
    protected void onApply(@NotNull Runnable onFinished) {
        final Path path;
        try {
            path = selector.getGitPath();
        }
        catch (ExecutableException e) {
            // A selector error is shown in a dialog and focus moves to the editor that raised it.
            // onFinished is not run on this path.
            Dialogs.showError(e.getKey(), ExecutableVerification.getDialogTitle(), e.getMessage(), e.getDetails(), false, getDialogContext());
            e.getEditor().getControl().setFocus();
            return;
        }
        // Without a path and without a selector error, the wizard gets an error message and no
        // verification starts.
        if (path == null) {
            setup.setError("Please specify the 'git' executable.", true);
            return;
        }
        // The path is shown as the progress detail. The verifier receives onFinished, the executor
        // and this page as its verification host.
        taskRunner.run("Verifying the Git executable", PathUtil.toDisplayString(path),
                       new GitExecutableVerifier(path, selector.isSystemGitSelected(), setup, onFinished, executor, this));
    }
}
