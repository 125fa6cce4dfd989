/*
 * Decides whether the settings in the default data directory are still to be imported into the
 * target store, and writes the chosen settings into that store.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Imports the settings of the default data directory into another one (e.g. one a try points at).
 */
public final class SettingsMigration {

    /**
     * The settings file in the default data directory is always the source.
     */
    static final Path SOURCE = Main.DEFAULT_DATA_DIRECTORY.resolve(Main.SETTINGS_FILE);
    private static final String IMPORTED = "setup.imported";

    private final SettingsStore target;

    SettingsMigration(@NotNull SettingsStore target) {
        this.target = target;
    }

    public boolean isPending() {
        // Pending only when that file exists, is not the target's own file, and the target has not
        // yet recorded an import.
        return Files.isRegularFile(SOURCE) && !SOURCE.equals(target.getFile().toAbsolutePath()) && !target.getBoolean(IMPORTED, false);
    }

    void apply(@NotNull List<ImportedSetting> settings) {
        for (ImportedSetting setting : settings) {
            // Settings that were not chosen are left out, and the target keeps its own value for
            // them.
            if (setting.selected) {
                target.set(setting.key, setting.value);
            }
        }
        // The flag is set even when nothing was chosen, so isPending is false from then on.
        target.setBoolean(IMPORTED, true);
    }
}
