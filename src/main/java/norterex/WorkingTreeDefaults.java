/*
 * Writes the given untracked-scan flag to the preferences under the workingTree.scanUntracked key.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class WorkingTreeDefaults {

    private WorkingTreeDefaults() {
    }

    static void apply(boolean scanUntracked, @NotNull Preferences refreshSettings) {
        refreshSettings.putBoolean("workingTree.scanUntracked", scanUntracked);
    }
}
