/*
 * Stores whether the file table shows unchanged files, under the preference key
 * fileTable.showUnchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class FileTableDefaults {

    private FileTableDefaults() {
    }

    static void apply(boolean showUnchangedFiles, @NotNull Preferences refreshSettings) {
        refreshSettings.putBoolean("fileTable.showUnchanged", showUnchangedFiles);
    }
}
