/*
 * Checks that a chosen Git executable is usable and turns the result into a deferred UI action for
 * the setup wizard. The static helpers build a ProcessCommand, read its version and compare it
 * with a minimum that is fixed when the class loads. On Windows, a Cygwin build also needs
 * cygpath.exe on the library path, and it shows a warning when a context is given. Instances hold
 * the chosen path and Git-Flow flag and return either an error dialog or an action that applies
 * the path and calls the success callback.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GitExecutableVerifier extends AbstractVerifier {

    private static final String ALLOW_OLD_VERSIONS_PROPERTY = "allowReallyOldGitVersions";

    static {
        // The flag is read once when the class loads, so later changes to it are not seen.
        if (Config.getBoolean(ALLOW_OLD_VERSIONS_PROPERTY, false)) {
            LOGGER.debug("Allowing really old Git versions.");
            minimumVersion = "1.7.9";
        } else {
            minimumVersion = "2.16";
        }
    }

    /**
     * Set by the static block above. The declaration has no initializer, so the field keeps that
     * value.
     */
    public static String minimumVersion;
    /**
     * Used only by isSupportedVersion. It is separate from the minimum that verifyExecutable
     * accepts.
     */
    public static final String latestVersion = "2.25";

    public static ProcessCommand createGit(Path path, Executor executor, @Nullable ProcessContext context) throws RepoException {
        final ProcessCommand com = new ProcessCommand(path, executor, ProcessMode.DEFAULT, CommandAction.NO_OP);
        verifyExecutable(com, context);
        return com;
    }

    /**
     * The checks run in order: unreadable version, version too old, then the Windows Cygwin case.
     * The first two dispose the command before they throw. With a null context the Cygwin warning
     * is skipped. Example: version "2.10" against minimum "2.16" fails the second check.
     */
    public static void verifyExecutable(ProcessCommand com, @Nullable ProcessContext context) throws RepoException {
        final String version = com.getVersion();
        if (version == null) {
            com.dispose();
            throw new RepoException("Git executable is not valid.", "'" + com.getExecutablePath()
                    + "' seems to be no valid Git executable. Git version " + minimumVersion
                    + " or newer is required.\n\n" + "Even if the Git executable is valid, there are " + "a couple of possible mis-configurations which result in improper behavior of 'git --version'."
            ).markDetailed();
        } else if (!ProcessCommand.isAtLeast(version, minimumVersion)) {
            com.dispose();
            throw new RepoException("Git executable is too old.", "'" + com.getExecutablePath() + "' is of version "
                    + version + ", but at least version " + minimumVersion + " or newer is required.");
        } else if (PlatformFlags.isWindows() && com.isCygwin()) {
            if (!hasCygwinOnPath()) {
                throw new RepoException("Cygwin must be on the PATH.",
                        "Your are about to use Cygwin Git. To have this working, the Cygwin Git installation must be on the PATH.");
            }
            if (context != null) {
                Dialogs.showWarning("sgVerifyExecutablesGitVerificationFailed", "Git Version Verification", "The specified Git executable seems to be Cygwin Git.",
                        "It is not recommended to use Cygwin Git in combination with " + Product.getName() + " because of significant refresh performance problems. Please use msysgit instead.",
                        true, context);
            }
        }
    }

    /**
     * Returns true only at or above latestVersion. For example, "2.20" passes verifyExecutable but
     * returns false here.
     */
    public static boolean isSupportedVersion(@NotNull String version) {
        return ProcessCommand.isAtLeast(version, latestVersion);
    }

    /**
     * Joins message and details with a newline when both exist, uses whichever one exists
     * otherwise, and falls back to a fixed text when neither does.
     */
    public static Pair toErrorPair(RepoException exc) {
        final String title = "Error verifying the Git executable.";
        final String excmsg = exc.getMessage();
        final String explmsg = exc.getDetails();
        String msg;
        if (excmsg != null) {
            if (explmsg != null) {
                msg = excmsg + "\n" + explmsg;
            } else {
                msg = excmsg;
            }
        } else {
            msg = explmsg != null ? explmsg : "No further details available.";
        }
        return new Pair(title, msg);
    }

    private final Path gitPath;
    private final boolean checkGitFlow;
    private final SetupWizard setup;
    private final Runnable onSuccess;
    private final Executor executor;

    public GitExecutableVerifier(@NotNull Path gitPath, boolean checkGitFlow, @NotNull SetupWizard setup, @NotNull Runnable onSuccess, @NotNull Executor executor,
            @NotNull VerificationHost remoteConfig) {
        super(remoteConfig);

        this.gitPath = gitPath;
        this.checkGitFlow = checkGitFlow;
        this.setup = setup;
        this.onSuccess = onSuccess;
        this.executor = executor;
    }

    /**
     * The check runs right away, and the return value is what the UI runs afterwards. A
     * RepoException becomes an error dialog, and a missing Git-Flow version, when requested,
     * becomes another error. On success the path is stored in the wizard before onSuccess runs.
     */
    @Override
    protected ContextAction createVerifyAction(@NotNull ProgressMonitor monitor, @NotNull LineListener callback, @NotNull ProcessContext context) {
        try {
            final ProcessCommand com = createGit(this.gitPath, this.executor, context);
            if (this.checkGitFlow) {
                if (GitFlowCommand.version(com) == null) {
                    return ctx -> Dialogs.showError("sgVerifyExecutablesGitFlowNotPresent",
                            ExecutableVerification.getDialogTitle(),
                            "Git-Flow is not present.", "The specified Git executable does not support Git-Flow" + ". " +
                            "If you don't have Git-Flow installed, you should switch to NorteRex's built-in Git-Flow support.",
                            false, ctx, new ThemeComponent[0]);
                }
            }
        } catch (RepoException exc) {
            final Pair errorFields = toErrorPair(exc);

            return ctx -> Dialogs.showError("sgVerifyExecutablesErrorVerifyingGitExecutable", ExecutableVerification.getDialogTitle(),
                    (String) errorFields.first, (String) errorFields.second, false,
                    ctx, new ThemeComponent[0]);
        }
        return ctx -> {
            setup.applyPath(gitPath, checkGitFlow);
            onSuccess.run();
        };
    }

    /**
     * Looks for cygpath.exe in each ';'-separated entry of the java.library.path value read
     * through Config. Returns false when that value is null or no entry holds the file as a
     * regular file.
     */
    private static boolean hasCygwinOnPath() {
        final String libpath = AccessController.doPrivileged((PrivilegedAction<String>) () -> Config.getString("java.library" + "" + "" + ".path"));
        if (libpath == null) return false;

        for (String dest : libpath.split(";")) {
            // A null result from resolve means the entry is skipped.
            final Path file = FileUtil.resolve(dest, "cygpath.exe");
            if (file != null && Files.isRegularFile(file)) {
                return true;
            }
        }
        return false;
    }
}
