package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Git executable the program runs.
 */
public final class GitSettings {

    private static final String PREFIX = "git";

    private final Preferences preferences;

    GitSettings(@NotNull SettingsStore store) {
        this.preferences = new Preferences(store, PREFIX);
    }

    @Nullable
    public Path getPath() {
        return Preferences.readPath("executable", preferences);
    }

    public void setExecutable(@Nullable Path executable) {
        Preferences.writePath("executable", executable, preferences);
    }

    public void setGitFlow(boolean gitFlow) {
        preferences.putBoolean("gitFlow", gitFlow);
    }

    boolean isOwnKey(@NotNull String key) {
        return key.startsWith(PREFIX + ".");
    }
}
