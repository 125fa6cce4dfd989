package norterex;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the Git configuration of a repository, with local, global and effective layers.
 */
public final class RepositoryConfig implements ConfigSource {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.config");

    private final @Nullable GitConfig2 localConfig;
    private final GitConfig2 globalConfig;
    private final @Nullable GitConfig2 mergedConfig;
    private boolean globalModified;

    /**
     * Loads the configuration of the repository at the given path, refreshing the system configuration.
     *
     * @return the new instance, never null
     */
    public static @NotNull RepositoryConfig open(Path path, ConfigScope2 scope) throws RepoException {
        return openWithSystem(path, scope, true);
    }


    /**
     * Loads the configuration of the repository at the given path.
     *
     * @param refreshSystem whether to refresh the system configuration
     * @return the new instance, never null
     */
    public static @NotNull RepositoryConfig openWithSystem(Path path, ConfigScope2 scope, boolean refreshSystem) throws RepoException {
        // Resolves the admin directory first and fails with RepoException when there is none;
        // openDefault uses the path as given.
        Path ad = Repository3.requireAdminDir(path);
        return load(ad, scope, refreshSystem);
    }

    /**
     * Loads the configuration from the given path, refreshing the system configuration.
     *
     * @return the new instance, never null
     */
    public static @NotNull RepositoryConfig openDefault(Path path, ConfigScope2 scope) throws ConfigException {
        return load(path, scope, true);
    }

    /**
     * Reads a boolean value, returning the default if the value is missing or cannot be read.
     */
    static @Nullable Boolean readBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name,
                                         @Nullable Boolean def, @NotNull Config2 config) {
        // A missing entry and an unparsable one both yield def; the false passed to getBoolean is
        // never the result for a missing entry.
        if (!config.hasValue(section, subsection, name)) {
            return def;
        }
        try {
            return config.getBoolean(section, subsection, name, false);
        } catch (ConfigException t) {
            return def;
        }
    }

    private RepositoryConfig(@Nullable GitConfig2 localConfig, @Nullable GitConfig2 mergedConfig,
                             @NotNull GitConfig2 globalConfig) {
        this.localConfig = localConfig;
        this.mergedConfig = mergedConfig;
        this.globalConfig = globalConfig;
    }

    /**
     * Returns the effective (merged) value of the given key.
     *
     * @return the matching value or null
     */
    public @Nullable String getEffectiveValue(ConfigKey key) {
        return key.getValue(getConfig(ConfigScope.EFFECTIVE));
    }

    /**
     * Sets the key's value. It is written to the local configuration only if it differs
     * from the global value; otherwise the local entry is removed.
     *
     * @param key   the key to set
     * @param value the key's value or null to unset the value
     */

    public void setValue(ConfigKey key, @Nullable String value) {
        GitConfig2 localConfig = getConfig(ConfigScope.LOCAL);
        GitConfig2 globalConfig = getConfig(ConfigScope.GLOBAL);
        GitConfig2 mergedConfig = getConfig(ConfigScope.EFFECTIVE);
        String originalValue = mergedConfig.getString(key.section, key.subsection, key.name);
        // Compared against the global layer, not the effective one: a value that differs from the
        // global one must be kept locally to override it.
        boolean forceLocalConfig = !Objects.equals(globalConfig.getString(key.section, key.subsection, key.name), value);
        // Nothing is written when the effective value already matches, even if the local layer
        // holds a redundant copy.
        if (Objects.equals(originalValue, value)) {
            return;
        }
        if (forceLocalConfig) {
            // A null value differing from the global one is written locally as an empty string, so
            // the local entry stays present.
            writeString(localConfig, key.section, key.subsection, key.name, Strings.nullToEmpty(value));
            writeString(mergedConfig, key.section, key.subsection, key.name, value);
        } else {
            // The value equals the global one, so the local entry is removed and only the merged
            // view is updated.
            writeString(localConfig, key.section, key.subsection, key.name, null);
            writeString(mergedConfig, key.section, key.subsection, key.name, value);
        }
    }

    /**
     * Determines whether the given key is effectively true.
     *
     * @param key an existing boolean key
     * @return true if key is effectively true, false otherwise
     */
    public boolean isEffectiveTrue(ConfigKey key) {
        return key.isTrue(getConfig(ConfigScope.EFFECTIVE));
    }

    /**
     * Sets the boolean value of the given key. If the value equals the global one,
     * the local entry is removed and the value is written to the global layer;
     * otherwise it is written to the local layer.
     *
     * @param key   a boolean key to store the given value under
     * @param value the boolean value to store
     */

    public void setEffectiveBoolean(ConfigKey key, boolean value) {
        boolean originalValue = isEffectiveTrue(key);
        // Throws if the global layer lacks the key and key.defaultValue is null. An unreadable
        // global value also falls back to key.defaultValue.
        boolean defaultValue = Preconditions.checkNotNull(getBoolean(key.section, key.subsection, key.name, key.defaultValue, ConfigScope.GLOBAL));
        if (originalValue == value) {
            return;
        }
        // True when the new value matches the global value; setBoolean then clears the local entry
        // and writes the global layer, which sets globalModified.
        boolean forceLocalConfig = Objects.equals(defaultValue, value);
        setBoolean(key.section, key.subsection, key.name, value, forceLocalConfig);
    }

    /**
     * Saves the local configuration, and the global one if it was modified.
     * Without a local configuration, only the global one is saved.
     */
    public void save() throws ConfigException2 {
        // Without a local configuration, every write went to the global layer, so it is saved even
        // when globalModified is false.
        if (localConfig == null) {
            globalConfig.save();
        } else {
            localConfig.save();
            if (globalModified) {
                globalConfig.save();
            }
        }
    }

    /**
     * Returns the key's value from the global configuration, ignoring its subsection.
     */
    public @Nullable String getGlobalValue(ConfigKey key) {
        return getConfig(ConfigScope.GLOBAL).getString(key.section, null, key.name);
    }

    /**
     * @return the effective core.eol value or null
     */
    public @Nullable String getLineEnding() {
        return getConfig(ConfigScope.EFFECTIVE).getString("core", null, "eol");
    }

    /**
     * @return false by default or if the value cannot be read
     */
    public boolean isIgnoreCase() {
        try {
            return getConfig(ConfigScope.EFFECTIVE).getBoolean("core", null, "ignorecase", false);
        } catch (ConfigException t) {
            return false;
        }
    }

    /**
     * @return FALSE if the value cannot be read
     */
    public @NotNull AutoCrlf getAutoCrlf() {
        AutoCrlf autoCrlf;
        try {
            autoCrlf = AutoCrlf.fromConfig(getConfig(ConfigScope.EFFECTIVE));
        } catch (ConfigException t) {
            autoCrlf = AutoCrlf.FALSE;
            return autoCrlf;
        }

        return autoCrlf;
    }

    /**
     * 1. branch.&lt;name&gt;.rebase of the local config
     * 2. pull.rebase of the local config
     * 3. branch.autosetuprebase of the local config, else the fetch mode
     * 4. pull.rebase of the global config
     *
     * @return the mode to use with the given branch, or null without a local config
     */
    public @Nullable PullMode getPullMode(@Nullable Ref2 branch, @Nullable Ref2 tracked) {
        if (localConfig == null) {
            return null;
        }
        Config2 repoConfig = Preconditions.checkNotNull(localConfig);
        // Only the literal "true" counts here; any other branch.rebase value falls through to
        // pull.rebase.
        if (branch != null && repoConfig.hasSubsection("branch", branch.getShortName()) && "true".equals(repoConfig.getString("branch", branch.getShortName(), "rebase"))) {
            return PullMode.rebase;
        }
        PullMode mode = readPullMode(repoConfig);
        if (mode != null) {
            return mode;
        }
        String autoSetupRebase = repoConfig.getString("branch", null, "autosetuprebase");
        if (autoSetupRebase != null) {
            // Values outside these cases, and the cases that break, end in the fetch mode. The
            // global pull.rebase is read only when branch.autosetuprebase is absent locally.
            switch (autoSetupRebase) {
                case "always":
                    return PullMode.rebase;
                case "remote":
                case "true":
                    // Rebases unless the tracked ref is known and is not remote; a null tracked
                    // ref rebases.
                    if (tracked != null && !tracked.isRemote(true)) {
                        break;
                    }
                    return PullMode.rebase;
                case "local":
                    // Rebases unless the tracked ref is known and is not a local branch.
                    if (tracked != null && !tracked.isBranch()) {
                        break;
                    }
                    return PullMode.rebase;
            }
            return getFetchMode();
        }
        return readPullMode(globalConfig);
    }

    /**
     * Determines whether the effective value of ConfigKey.PULL_REBASE is true.
     *
     * @return boolean
     */
    public boolean isPullRebase() {
        return isEffectiveTrue(ConfigKey.PULL_REBASE);
    }

    /**
     * Sets ConfigKey.PULL_REBASE in the local scope.
     *
     * @param value boolean
     */
    public void setPullRebase(boolean value) {
        ConfigKey key = ConfigKey.PULL_REBASE;
        writeBoolean(key.section, key.subsection, key.name, value, ConfigScope.LOCAL);
    }

    /**
     * @param branch the ref to be rebased
     * @return the mode to use with the given branch, merge-commit by default
     */
    public @NotNull PullMode getPullModeOrDefault(@Nullable Ref2 branch, @Nullable Ref2 tracked) {
        PullMode pullMode = getPullMode(branch, tracked);
        return pullMode != null ? pullMode : PullMode.mergeCommit;
    }

    /**
     * Sets pull.rebase on the given layer, unless rebasing is requested, pull.rebase
     * already rebases and branch.autosetuprebase is not set.
     */
    public void setRebaseOnPull(boolean rebaseOnPull, ConfigScope layer) {
        String shallowPull = getString("pull", null, "rebase", ConfigScope.EFFECTIVE);
        String shallowAutosetupRebase = getString("branch", null, "autosetuprebase", ConfigScope.EFFECTIVE);
        // "merges" is not checked here, so a pull.rebase of "merges" is still overwritten with
        // true.
        if (rebaseOnPull && ("true".equals(shallowPull) || "preserve".equals(shallowPull)) && shallowAutosetupRebase == null) {
            return;
        }
        // The layer must be LOCAL or GLOBAL; EFFECTIVE fails the argument check in writeBoolean.
        writeBoolean("pull", null, "rebase", rebaseOnPull, layer);
    }

    /**
     * Returns the effective enabled state of the given warning.
     * Default is true.
     *
     * @param key an identifier
     * @return the associated value
     */
    public @Nullable Boolean getWarning(String key) {
        // A missing or unreadable entry counts as enabled.
        return readBoolean("norterex", "warning", key, true, getConfig(ConfigScope.EFFECTIVE));
    }

    /**
     * Sets the enabled state of the given warning in the local scope.
     *
     * @param enabled a boolean value to be set
     */
    public void setWarning(String key, boolean enabled) {
        writeBoolean("norterex", "warning", key, enabled, ConfigScope.LOCAL);
    }

    /**
     * Returns the pull mode from NorteRex's fetch settings.
     */
    public PullMode getFetchMode() {
        // An explicit merge-nocommit wins: true gives merge, false gives mergeCommit.
        Boolean commitIfNoFF = readBoolean("norterex", "fetch", "merge-nocommit", null, getConfig(ConfigScope.EFFECTIVE));
        if (commitIfNoFF != null) {
            return commitIfNoFF ? PullMode.merge : PullMode.mergeCommit;
        }
        // Read from the local layer only. Without an entry, this method returns merge.
        String raw = getString("norterex", "fetch", "pull", ConfigScope.LOCAL);
        PullMode pullMode = raw != null ? NamedConstant.parse(raw, PullMode.class) : null;
        // Never returns rebase: a stored rebase maps to mergeCommit, and anything else, unparsed
        // or null included, maps to merge.
        return pullMode == PullMode.rebase || pullMode == PullMode.mergeCommit ? PullMode.mergeCommit : PullMode.merge;
    }

    /**
     * Returns the ref to which to finish a rebase (if any).
     *
     * @return the ref to switch to on finish or null
     */
    public @Nullable Ref2 getFinishRef() {
        String finishRef = getString("norterex", "rebase", "finish-ref", ConfigScope.LOCAL);
        return finishRef != null ? Ref2.of(finishRef) : null;
    }

    /**
     * Sets the ref to which to finish a rebase.
     *
     * @param ref the ref to switch to or null to remove any previous setting
     */
    public void setFinishRef(@Nullable Ref2 ref) {
        // A null ref unsets the entry.
        setString("norterex", "rebase", "finish-ref", ref != null ? ref.getFullName() : null, ConfigScope.LOCAL);
    }

    public void setRebaseForBranch(@NotNull Ref2 ref, @Nullable Boolean value) {
        writeBoolean("branch", ref.getShortName(), "rebase", value, ConfigScope.LOCAL);
    }

    public Config2 getEffectiveConfig() {
        return getConfig(ConfigScope.EFFECTIVE);
    }

    public GitConfig2 getLocalConfig() {
        return getConfig(ConfigScope.LOCAL);
    }

    private @NotNull GitConfig2 getConfig(@NotNull ConfigScope scope) {
        // If loading failed, local and merged are null, and every scope, LOCAL included, then
        // reads and writes the global configuration.
        if (localConfig == null || mergedConfig == null || scope == ConfigScope.GLOBAL) {
            return globalConfig;
        }
        return scope == ConfigScope.LOCAL ? localConfig : mergedConfig;
    }

    private @Nullable String getString(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull ConfigScope scope) {
        return getConfig(scope).getString(section, subsection, name);
    }

    private void setString(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable String value, @NotNull ConfigScope scope) {
        // EFFECTIVE is rejected; writes go to one real layer.
        Preconditions.checkArgument(scope == ConfigScope.LOCAL || scope == ConfigScope.GLOBAL);
        writeString(getConfig(scope), section, subsection, name, value);
        // LOCAL writes are mirrored into the merged view so effective reads see them before a
        // reload; GLOBAL writes are only recorded for save().
        if (scope == ConfigScope.LOCAL) {
            writeString(getConfig(ConfigScope.EFFECTIVE), section, subsection, name, value);
        }
        globalModified |= scope == ConfigScope.GLOBAL;
    }

    private @Nullable Boolean getBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean dflt, @NotNull ConfigScope scope) {
        return readBoolean(section, subsection, name, dflt, getConfig(scope));
    }

    private void setBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean value, boolean forceLocalConfig) {
        if (!forceLocalConfig) {
            writeBoolean(section, subsection, name, value, ConfigScope.LOCAL);
        } else {
            // Unsetting locally first lets the global value show through as the effective one.
            writeBoolean(section, subsection, name, null, ConfigScope.LOCAL);
            writeBoolean(section, subsection, name, value, ConfigScope.GLOBAL);
        }
    }

    private void writeBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean value, @NotNull ConfigScope scope) {
        // Same rules as setString: LOCAL only or GLOBAL only, with LOCAL mirrored into the merged
        // view.
        Preconditions.checkArgument(scope == ConfigScope.LOCAL || scope == ConfigScope.GLOBAL);
        writeBooleanValue(getConfig(scope), section, subsection, name, value);
        if (scope == ConfigScope.LOCAL) {
            writeBooleanValue(getConfig(ConfigScope.EFFECTIVE), section, subsection, name, value);
        }
        globalModified |= scope == ConfigScope.GLOBAL;
    }

    private static @NotNull RepositoryConfig load(Path path, ConfigScope2 scope, boolean refreshSystem)
            throws ConfigException {
        Path gitDir = Repository3.getGitDir(path, scope);

        GitConfig2 repoConfig = Repository3.loadConfigFromPath(gitDir.resolve("config"), scope);
        GitConfig2 norteRexConfig = Repository3.loadConfigFromPath(gitDir.resolve("norterex.config"), scope);
        GitConfig2 globalConfig = ConfigFiles.create(scope, refreshSystem);
        GitConfig2 mergedConfig = GitConfig2.openIncluded(globalConfig, gitDir.resolve("config"), scope);
        // Any invalid file leaves an instance with only the global layer, so all scopes fall back
        // to it.
        try {
            ConfigFiles.validate(repoConfig, refreshSystem);
            ConfigFiles.validate(norteRexConfig, refreshSystem);
            ConfigFiles.validate(mergedConfig, refreshSystem);
            ConfigFiles.validate(globalConfig, refreshSystem);
        } catch (RepoException ex) {
            LOG.error(ex.getMessage());
            return new RepositoryConfig(null, null, globalConfig);
        }
        try {
            // The meta.converted marker in norterex.config makes the one-time move run at most
            // once after it has been saved.
            if (!norteRexConfig.getBoolean("meta", null, "converted", false)) {
                // An existing norterex section is left as it is, but the marker below is still
                // set, so no copy is attempted later.
                if (repoConfig.hasSection("norterex")) {
                    LOG.debug("Config " + repoConfig.getPath() + " already contains 'norterex' section");
                } else {
                    // move the entries of norterex.config into the norterex section of the repository config
                    norteRexConfig.forEachEntry((ConfigEntryVisitor) (section, subsection, name, value, file) -> {
                        String defaultValue;
                        if (subsection != null) {
                            // Entries with a subsection are only logged. They are still copied,
                            // with their section as the subsection and their own subsection
                            // dropped.
                            LOG.debug("Can't convert subsection '" + section + "." + subsection + "' from " + norteRexConfig.getPath());
                        }
                        if (ConfigKey.LEGACY_FALSE.name.equalsIgnoreCase(name)) {
                            defaultValue = "false";
                        } else if (ConfigKey.LEGACY_TRUE.name.equalsIgnoreCase(name)) {
                            defaultValue = "true";
                        } else if (ConfigKey.LEGACY_TRUE_ALT.name.equalsIgnoreCase(name)) {
                            defaultValue = "true";
                        } else {
                            defaultValue = null;
                        }
                        // Values equal to a legacy key's built-in default are not copied. For
                        // other names the default is null, so only null values are skipped.
                        if (Objects.equals(value, defaultValue)) {
                            return;
                        }
                        if (value != null) {
                            repoConfig.setString("norterex", section, name, value);
                            mergedConfig.setString("norterex", section, name, value);
                        } else {
                            repoConfig.unset("norterex", section, name);
                            mergedConfig.unset("norterex", section, name);
                        }
                    });
                }
                // The repository config is saved before the marker file. If that save fails, the
                // marker is not persisted and the move runs again on the next load.
                norteRexConfig.setBoolean("meta", null, "converted", true);
                repoConfig.save();
                norteRexConfig.save();
            }
        } catch (ConfigException | ConfigException2 t) {
            // A failed move also falls back to the global-only instance.
            LOG.error(t.getMessage());
            return new RepositoryConfig(null, null, globalConfig);
        }

        return new RepositoryConfig(repoConfig, mergedConfig, globalConfig);
    }

    private static void writeString(@NotNull GitConfig2 config, @NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable String value) {
        if (value != null) {
            config.setString(section, subsection, name, value);
        } else {
            // After unsetting, ensureKey removes the section when the config no longer reports the
            // subsection.
            config.unset(section, subsection, name);
            ensureKey(config, section, subsection);
        }
    }

    private static void writeBooleanValue(@NotNull GitConfig2 config, @NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean value) {
        if (value != null) {
            config.setBoolean(section, subsection, name, value);
        } else {
            config.unset(section, subsection, name);
            ensureKey(config, section, subsection);
        }
    }

    /**
     * Removes the given section and subsection unless the config still reports the subsection as present.
     *
     * @param config     the configuration to clean up
     * @param section    the section name
     * @param subsection the subsection name
     */
    private static void ensureKey(@NotNull GitConfig2 config, @NotNull String section, @Nullable String subsection) {
        if (!config.hasSubsection(section, subsection)) {
            config.removeSection(section, subsection);
        }
    }

    /**
     * Maps pull.rebase to a pull mode; null if it is not set.
     */
    private static @Nullable PullMode readPullMode(Config2 config) {
        String value = config.getString("pull", null, "rebase");
        if (value == null) {
            return null;
        }
        // "true", "preserve" and "merges" rebase. Any other value, "false" and unknown ones
        // included, gives mergeCommit.
        return !Objects.equals("true", value) && !Objects.equals("preserve", value) && !Objects.equals("merges", value) ? PullMode.mergeCommit : PullMode.rebase;
    }
}
