/*
 * Builds the string, list and boolean reads of Config2 on two lookups a subclass provides: one
 * entry of a key, or all of its entries. The name given at construction labels error messages and
 * toString.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers value queries of {@link Config2} from the entries a subclass finds.
 */
public abstract class ConfigBase implements Config2 {
    private final String name;

    protected ConfigBase(@NotNull String name) {
        this.name = name;
    }

    /**
     * When a key repeats, the subclass decides which entry wins; getString, and through it
     * getBoolean, return that entry's value.
     */
    @Nullable
    protected abstract ConfigEntry findEntry(@NotNull String section, @Nullable String subsection, @NotNull String name);

    @NotNull
    protected abstract List<ConfigEntry> findEntries(@NotNull String section, @Nullable String subsection, @NotNull String name);

    @Override
    @Nullable
    public String getString(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        ConfigEntry entry = findEntry(section, subsection, name);
        return entry != null ? entry.value : null;
    }

    @Override
    @NotNull
    public String[] getStringList(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        // Keeps the order findEntries gives; a key with no entries yields an empty array.
        return findEntries(section, subsection, name).stream().map(entry -> entry.value).toArray(String[]::new);
    }

    @Override
    public boolean getBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean defaultValue) {
        String value = getString(section, subsection, name);
        // Only an absent key falls back to the default; a present but unparseable value throws
        // instead.
        if (value == null) {
            return defaultValue;
        }
        Boolean result = Config2.parseBoolean(value);
        if (result == null) {
            // For example, "maybe" for prune in subsection origin of section remote gives "Invalid
            // boolean value 'maybe' of remote.origin.prune in " followed by the config's name.
            throw new ConfigException("Invalid boolean value '" + value + "' of " + section + (subsection != null ? "." + subsection : "") + "." + name + " in " + this.name);
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
