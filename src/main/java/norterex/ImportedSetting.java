/*
 * Holds one imported key/value pair with a selection flag that starts true. addTo appends a
 * setting to a raw list and then runs an optional callback. applyAll casts every list element back
 * to ImportedSetting and hands the batch to the migration, unless the list is empty.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ImportedSetting {

    final String key;
    final String value;
    boolean selected = true;

    ImportedSetting(@NotNull String key, @NotNull String value) {
        this.key = key;
        this.value = value;
    }

    static void addTo(@NotNull ImportedSetting setting, @NotNull List settings, @Nullable Runnable onAdded) {
        settings.add(setting);
        if (onAdded != null) {
            onAdded.run();
        }
    }

    static void applyAll(@NotNull SettingsMigration migration, @NotNull List settings) {
        final List<ImportedSetting> imported = new ArrayList<>();
        for (Object setting : settings) {
            // An element of any other type throws ClassCastException here, before the migration
            // sees anything.
            imported.add((ImportedSetting) setting);
        }
        // An empty list never reaches the migration; the selected flag is not consulted, so every
        // setting is passed.
        if (!imported.isEmpty()) {
            migration.apply(imported);
        }
    }
}
