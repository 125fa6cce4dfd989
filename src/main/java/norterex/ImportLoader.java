/*
 * Hands each setting read from an import source to the subclass's refreshItems, in the order read.
 * The cancelled flag is volatile, so a cancel from another thread is seen before the next setting
 * is handed over.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

abstract class ImportLoader {

    private final GitSettingsSource source;
    private volatile boolean cancelled;

    ImportLoader(@NotNull GitSettingsSource source) {
        this.source = source;
    }

    protected abstract void refreshItems(ImportedSetting settings);

    void start(@NotNull Path importSource) {
        for (ImportedSetting setting : source.read(importSource)) {
            // Checked before each setting, so the setting being handled when cancel arrives still
            // finishes, and every later one is skipped.
            if (cancelled) {
                return;
            }
            refreshItems(setting);
        }
    }

    void cancel() {
        cancelled = true;
    }
}
