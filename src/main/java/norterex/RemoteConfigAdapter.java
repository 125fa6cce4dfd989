/*
 * Adapts a remote's settings between an in-memory RemoteSettings override and a Preferences
 * config, and every getter and setter prefers the override when one is set. Subclasses create
 * settings objects and copy their own fields, while this class handles name, createUpstreamRemote,
 * useSshUrl and useOAuthRepositoryAuthentication itself. readValue and writeValue route named
 * entries through the RepositorySpec storage. commitChanges collects the entries read during a
 * copyFromConfig pass and commits each one. Whenever override is null, config must be non-null,
 * since those paths pass it through Preconditions.checkNotNull.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoteConfigAdapter
        implements RemoteDescriptor {
    /**
     * Identity returned by getObject: the config itself when present, otherwise a fresh Object, so
     * two adapters without a config never share a key.
     */
    @NotNull
    private final Object key;
    @Nullable
    private final Preferences config;
    @NotNull
    private final RepositorySpec storage;
    /**
     * Non-null only while commitChanges runs; readValue appends the entries it finds only during
     * that window.
     */
    @Nullable
    private List pendingSaves;
    /**
     * Once set, it takes precedence over config for every read and write; no method in this class
     * clears it.
     */
    @Nullable
    private RemoteSettings override;

    @NotNull
    protected abstract RemoteSettings createSettings(@NotNull Object key);

    protected abstract void saveToConfig(@NotNull Preferences prefs, @NotNull RemoteSettings settings);

    protected abstract void copyFromConfig(@NotNull RemoteSettings settings, @NotNull Preferences prefs);

    protected abstract void mergeSettings(@NotNull RemoteSettings target, @NotNull RemoteSettings source);

    @Nullable
    protected static RemoteUrl readRef(@NotNull String name, @NotNull Preferences prefs) {
        String string = prefs.getString(name, null);
        return string != null ? RemoteUrl.parse(string) : null;
    }

    protected RemoteConfigAdapter(@Nullable Preferences config, @NotNull RepositorySpec storage) {
        this.key = config != null ? config : new Object();
        this.config = config;
        this.storage = storage;
    }

    @Override
    @NotNull
    public final Object getObject() {
        return this.key;
    }

    // Values come from the override settings when present, otherwise from the stored config.
    @Override
    @Nullable
    public final String getName() {
        return this.override != null ? this.override.getName() : Preconditions.checkNotNull(this.config).getString("name", null);
    }

    @Override
    public final boolean useSshUrl() {
        return this.override != null ? this.override.useSshUrl() : Preconditions.checkNotNull(this.config).getBoolean("useSshUrl", false);
    }

    public final boolean isUseOAuthRepositoryAuthentication() {
        return this.override != null ? this.override.isUseOAuthRepositoryAuthentication() : Preconditions.checkNotNull(this.config).getBoolean("useOAuthRepositoryAuthentication", false);
    }

    public final boolean isCreateUpstreamRemote() {
        return this.override != null ? this.override.isCreateUpstreamRemote() : Preconditions.checkNotNull(this.config).getBoolean("createUpstreamRemote", false);
    }

    /**
     * Writes to one side only: with an override set, config stays unchanged until
     * getOrCreateConfig copies the override into it.
     */
    public final void setCreateUpstreamRemote(boolean createUpstreamRemote) {
        if (this.override != null) {
            this.override.setCreateUpstreamRemote(createUpstreamRemote);
        } else {
            Preconditions.checkNotNull(this.config).putBoolean("createUpstreamRemote", createUpstreamRemote);
        }
    }

    public final void fetchAsync(RepositorySpec repoSpec, StoreOptions options, Consumer consumer) {
        // No settings are built here; this adapter and the consumer go to showAsync inside a
        // ConfigUpdateCallback.
        repoSpec.showAsync(options, new ConfigUpdateCallback(this, consumer));
    }

    @Nullable
    public final RemoteSettings tryFetchSettings(@NotNull RepositorySpec repoSpec, @Nullable StoreOptions options) {
        // Yields null when show reports false; otherwise it builds a fresh snapshot from the
        // override or the config.
        if (!repoSpec.show(options)) {
            return null;
        }
        return this.buildSettings();
    }

    public final void setOverride(@NotNull RemoteSettings override) {
        this.override = override;
    }

    @NotNull
    public final Preferences getOrCreateConfig(@NotNull PreferencesFactory configFactory) {
        // Without an override, the existing config is returned and must exist.
        if (this.override == null) {
            return Preconditions.checkNotNull(this.config);
        }
        // A factory-created config is not kept in this.config, so each call made with no config
        // creates and fills another one.
        Preferences config = this.config != null ? this.config : configFactory.create();
        this.storeSettings(config, this.override);
        return config;
    }

    public final void commitChanges() {
        this.pendingSaves = new ArrayList();
        try {
            // This settings object is never returned; copying into it makes any readValue calls
            // inside copyFromConfig record their entries in pendingSaves, and those entries are
            // committed below.
            RemoteSettings remoteSettings = this.createSettings(this.key);
            this.copyFromConfig(remoteSettings, Preconditions.checkNotNull(this.config));
            for (RepositorySpec.Entry p : (List<RepositorySpec.Entry>) this.pendingSaves) {
                this.storage.commit(p);
            }
        } finally {
            // Runs even if the copy or a commit throws, so readValue stops recording afterwards.
            this.pendingSaves = null;
        }
    }

    @Nullable
    protected final String readValue(String name, Preferences prefs) {
        // A missing name yields null and records nothing.
        RepositorySpec.Entry entry = this.storage.get(prefs, name);
        if (entry != null && this.pendingSaves != null) {
            this.pendingSaves.add(entry);
        }
        return entry != null ? entry.getValue() : null;
    }

    protected final void writeValue(@NotNull String name, @Nullable String value, @NotNull Preferences prefs) {
        RepositorySpec.Entry entry = this.storage.get(prefs, name);
        // A non-null value creates the entry if needed and stores it, deferred with a callback on
        // the UI thread and with null options elsewhere. A null value only clears an existing
        // entry without storing it. When there is no entry at all, null is put under the name.
        if (value != null) {
            if (entry == null) {
                entry = this.storage.create();
            }
            entry.setValue(value);
            if (ThreadChecker.isUiThread()) {
                entry.store(StoreOptions.DEFERRED, new Callback());
            } else {
                entry.store(null);
            }
        } else if (entry != null) {
            entry.setValue(null);
        }
        this.storage.put(prefs, name, entry);
    }

    protected final void writeRef(@NotNull String name, @Nullable RemoteUrl url, @NotNull Preferences prefs) {
        PreferenceUtil.putString(name, url != null ? url.toString() : null, prefs);
    }

    /**
     * Returns forSettings applied to the override if set, else forConfig applied to the config,
     * unchanged.
     */
    protected final Object applyToSettings(Function forConfig, Function forSettings) {
        if (this.override != null) {
            return forSettings.apply(this.override);
        }
        return forConfig.apply(Preconditions.checkNotNull(this.config));
    }

    public boolean isBackedBy(Preferences prefs) {
        // Compares by identity, not equals.
        return this.config == prefs;
    }

    final RemoteSettings buildSettings() {
        RemoteSettings remoteSettings = this.createSettings(this.key);
        if (this.override != null) {
            this.copySettings(remoteSettings, this.override);
        } else {
            this.loadSettings(remoteSettings);
        }
        return remoteSettings;
    }

    /**
     * Subclass fields are written first, then the four common ones. A null name is skipped, so a
     * name already in config stays.
     */
    private void storeSettings(Preferences config, RemoteSettings settings) {
        this.saveToConfig(config, settings);
        String string = settings.getName();
        if (string != null) {
            config.putString("name", string);
        }
        config.putBoolean("createUpstreamRemote", settings.isCreateUpstreamRemote());
        config.putBoolean("useSshUrl", settings.useSshUrl());
        config.putBoolean("useOAuthRepositoryAuthentication", settings.isUseOAuthRepositoryAuthentication());
    }

    /**
     * Unlike storeSettings, the name is copied even when null.
     */
    private void copySettings(@NotNull RemoteSettings target, @NotNull RemoteSettings source) {
        this.mergeSettings(target, source);
        target.setName(source.getName());
        target.setCreateUpstreamRemote(source.isCreateUpstreamRemote());
        target.setUseSshUrl(source.useSshUrl());
        target.setUseOAuthRepositoryAuthentication(source.isUseOAuthRepositoryAuthentication());
    }

    /**
     * Absent keys give a null name and false for each flag.
     */
    private void loadSettings(RemoteSettings settings) {
        this.copyFromConfig(settings, Preconditions.checkNotNull(this.config));
        settings.setName(this.config.getString("name", null));
        settings.setCreateUpstreamRemote(this.config.getBoolean("createUpstreamRemote", false));
        settings.setUseSshUrl(this.config.getBoolean("useSshUrl", false));
        settings.setUseOAuthRepositoryAuthentication(this.config.getBoolean("useOAuthRepositoryAuthentication", false));
    }
}
