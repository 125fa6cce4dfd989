/*
 * Defines a writable Git configuration and static factories that pick one of two backends. Each
 * factory except wrap, and resolveFile too, tests useLegacyConfig and hands the call to either
 * GitConfigFile or FileBasedConfig2. Because an interface field is static and final, the flag is
 * read once, when the interface is first initialized, so a whole run uses one backend. Configs
 * passed back in as parents, sources or earlier configs are cast to that backend's class.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for Git configuration.
 */
public interface GitConfig2 extends Config2 {

    /**
     * True unless "core.useJGit" is set; selects {@link GitConfigFile} instead of the JGit-based implementation.
     */
    boolean useLegacyConfig = !Config.getBoolean("core.useJGit", false);

    void setBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean value);

    void setString(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull String value);

    void unset(@NotNull String section, @Nullable String subsection, @NotNull String name);

    void removeSection(@NotNull String section, @Nullable String subsection);

    void setList(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull List<String> values);

    void save() throws ConfigException2;

    void load();

    boolean isLoaded();

    boolean isEquivalent(@NotNull GitConfig2 other);

    @NotNull
    static GitConfig2 open(@NotNull Path path, @NotNull ConfigScope2 scope) {
        if (useLegacyConfig) {
            // The null argument marks a top-level file with no including parent, and a repository
            // is passed only when the file sits directly inside a .git directory.
            return GitConfigFile.create(path, scope, null, findRepository(path));
        } else {
            return FileBasedConfig2.open(path, scope);
        }
    }

    @NotNull
    static GitConfig2 openIncluded(@NotNull GitConfig2 parent, @NotNull Path path, @NotNull ConfigScope2 scope) {
        if (useLegacyConfig) {
            // The parent must come from the same backend as this branch, since a config from the
            // other backend makes this cast throw ClassCastException.
            return GitConfigFile.create(path, scope, (GitConfigFile) parent, findRepository(path));
        } else {
            return FileBasedConfig2.openIncluded((FileBasedConfig2) parent, path, scope);
        }
    }

    static @Nullable
    GitConfig2 openFor(ConfigScope2 scope) {
        if (useLegacyConfig) {
            return GitConfigFile.openFor(scope);
        } else {
            return FileBasedConfig2.openFor(scope);
        }
    }

    @Nullable
    static GitConfig2 reopen(@Nullable GitConfig2 config, ConfigScope2 scope) {
        if (useLegacyConfig) {
            // A null config passes through the cast unchanged and goes to the backend as is.
            return GitConfigFile.loadOptional((GitConfigFile) config, scope);
        } else {
            return FileBasedConfig2.reopen((FileBasedConfig2) config, scope);
        }
    }

    @NotNull
    static GitConfig2 copyFrom(@Nullable GitConfig2 source, ConfigScope2 scope) {
        if (useLegacyConfig) {
            return GitConfigFile.loadForRepository((GitConfigFile) source, scope);
        } else {
            return FileBasedConfig2.copyFrom((FileBasedConfig2) source, scope);
        }
    }

    @NotNull
    static GitConfig2 wrap(@NotNull FileBasedConfig config) {
        // This ignores useLegacyConfig and always builds the JGit-based wrapper around the given
        // config.
        return new FileBasedConfig2(config);
    }

    @NotNull
    static GitConfig2 openDefault(@NotNull ConfigScope2 scope) throws ConfigException {
        if (useLegacyConfig) {
            return GitConfigFile.openSystem(scope);
        } else {
            return FileBasedConfig2.openDefault(scope);
        }
    }

    @NotNull
    static GitConfig2 openSystem(@NotNull ConfigScope2 scope) {
        if (useLegacyConfig) {
            return GitConfigFile.loadUserWith(null, scope);
        } else {
            return FileBasedConfig2.openSystem(scope);
        }
    }

    @NotNull
    static GitConfig2 openRepo(@NotNull Path path, @NotNull ConfigScope2 scope) {
        if (useLegacyConfig) {
            return GitConfigFile.openRepo(path, scope);
        } else {
            return FileBasedConfig2.openRepo(path, scope);
        }
    }

    @Nullable
    static Path resolveFile(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull Config2 config) {
        if (useLegacyConfig) {
            // Only the legacy branch casts config, so in that mode it must be a GitConfigFile,
            // while the JGit branch accepts any Config2.
            return GitConfigFile.findSourcePath(section, subsection, name, (GitConfigFile) config);
        } else {
            return FileBasedConfig2.resolveFile(section, subsection, name, config);
        }
    }

    private static @Nullable
    GitDirectory findRepository(Path path) {
        // For /work/proj/.git/config the parent /work/proj/.git ends in ".git" and becomes a
        // GitDirectory; for /home/u/.gitconfig the parent name is "u", so the result is null, as
        // it is for a path with no parent.
        final Path parent = path.getParent();
        return (parent != null && Objects.equals(Optional2.of(parent).map(Path::getFileName).map(Path::toString).orNull(), ".git"))
                ? GitDirectory.of(parent)
                : null;
    }
}
