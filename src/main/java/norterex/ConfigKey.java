/*
 * Names config keys by section, optional subsection and name, and reads them from a Config2.
 * getValue returns the raw string and isTrue the boolean. A key's default applies only to isTrue.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A config key the program reads and writes, with the default of a boolean key.
 */
public final class ConfigKey {
    public static final ConfigKey PULL_REBASE = new ConfigKey("pull", null, "rebase", false);
    public static final ConfigKey ENCODING = new ConfigKey("gui", null, "encoding", null);
    public static final ConfigKey FETCH_ALL = new ConfigKey("fetch", null, "prune", false);
    public static final ConfigKey INITIALIZE_NEW = new ConfigKey("norterex", "submodule", "initialize-new", true);
    public static final ConfigKey UPDATE_USE_GIT = new ConfigKey("norterex", "submodule", "fetch", true);
    public static final ConfigKey LEGACY_FALSE = new ConfigKey("norterex", "fetch", "merge-nocommit", false);
    /**
     * LEGACY_TRUE and LEGACY_TRUE_ALT are the very same instances as INITIALIZE_NEW and
     * UPDATE_USE_GIT, so they compare equal to those keys with == and with equals.
     */
    public static final ConfigKey LEGACY_TRUE = INITIALIZE_NEW;
    public static final ConfigKey LEGACY_TRUE_ALT = UPDATE_USE_GIT;

    @NotNull
    public final String section;
    @Nullable
    public final String subsection;
    @NotNull
    public final String name;
    @Nullable
    public final Boolean defaultValue;

    private ConfigKey(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable Boolean defaultValue) {
        this.section = section;
        this.subsection = subsection;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Nullable
    public String getValue(@NotNull Config2 config) {
        return config.getString(section, subsection, name);
    }

    /**
     * @return the boolean value, else the default; false for a key without default
     */
    public boolean isTrue(@NotNull Config2 config) {
        // Boolean.TRUE.equals maps a null default to false; for example, ENCODING, whose default
        // is null, falls back to false.
        boolean fallback = Boolean.TRUE.equals(defaultValue);
        try {
            return config.getBoolean(section, subsection, name, fallback);
        } catch (ConfigException e) {
            return fallback;
        }
    }
}
