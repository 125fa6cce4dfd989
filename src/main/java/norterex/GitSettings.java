/*
 * Keeps the Git executable choice in preferences under the prefix git and hands out process
 * commands for it. The plain command is cached and rebuilt only when the stored path changes; the
 * credentials variant is built fresh from the cached command's path.
 */
package norterex;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Git executable the program runs.
 */
public final class GitSettings {

    private static final String PREFIX = "git";

    private final Preferences preferences;
    /**
     * Path the cached executable was built for, compared on each request.
     */
    private Path executablePath;
    private ProcessCommand executable;

    GitSettings(@NotNull SettingsStore store) {
        this.preferences = new Preferences(store, PREFIX);
    }

    @Nullable
    public Path getPath() {
        return Preferences.readPath("executable", preferences);
    }

    /**
     * The configured Git executable, else the one on the PATH.
     */
    @NotNull
    public synchronized ProcessCommand getGitExecutable() {
        final Path path = Objects.requireNonNullElse(getPath(), Path.of("git"));
        // Being synchronized keeps executablePath and executable changing together.
        if (!path.equals(executablePath)) {
            executable = new ProcessCommand(path, Thread::startVirtualThread, ProcessMode.DEFAULT, CommandAction.NO_OP);
            executablePath = path;
        }
        return executable;
    }

    /**
     * The configured Git executable, its commands against a URL of an account given the account's credentials.
     */
    @NotNull
    public ProcessCommand getGitExecutable(@NotNull CredentialsProvider credentials) {
        // Each call creates a new command, sharing only the path.
        return new ProcessCommand(getGitExecutable().getExecutablePath(), Thread::startVirtualThread, ProcessMode.DEFAULT, CommandAction.NO_OP, credentials);
    }

    public void setExecutable(@Nullable Path executable) {
        Preferences.writePath("executable", executable, preferences);
    }

    public void setGitFlow(boolean gitFlow) {
        preferences.putBoolean("gitFlow", gitFlow);
    }

    /**
     * The dot matters: git.executable matches, gitlab.url does not.
     */
    boolean isOwnKey(@NotNull String key) {
        return key.startsWith(PREFIX + ".");
    }
}
