package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the system and global config files and reads them, reusing parsed files that did not change since.
 */
final class ConfigFiles {
    private static final ConfigCache CACHE = new ConfigCache();

    private ConfigFiles() {
    }

    /**
     * @return the chain of system and global config files, not read yet
     */
    @NotNull
    static GitConfig2 create(@NotNull ConfigScope2 scope, boolean refreshSystem) {
        return GitConfig2.copyFrom(GitConfig2.reopen(GitConfig2.openFor(scope), scope), scope);
    }

    /**
     * Reads the config and the files it rests on: all of them if refreshSystem, otherwise only those that changed
     * since they were cached.
     */
    static void validate(@NotNull GitConfig2 config, boolean refreshSystem) throws RepoException {
        try {
            if (!refreshSystem && config instanceof GitConfigFile file) {
                GitConfigFile.refreshCache(file, CACHE);
            } else {
                config.load();
            }
        } catch (ConfigException e) {
            throw new RepoException(e);
        }
    }

    /**
     * @return the read config of the repository at the given directory, on top of the system and global ones
     */
    @NotNull
    static GitConfig2 open(@NotNull Path rootPath, boolean refreshSystem) throws RepoException {
        ConfigScope2 scope = ConfigScope2.DEFAULT;
        GitConfig2 config = GitConfig2.openIncluded(create(scope, refreshSystem), RepositoryLocation.detect(rootPath, scope, true).getCommonGitDir().resolve("config"), scope);
        validate(config, refreshSystem);
        return config;
    }

    static void release() {
        CACHE.clear();
    }
}
