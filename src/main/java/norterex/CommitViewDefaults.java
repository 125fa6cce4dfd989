/*
 * Writes the commit view's default column setting: whether the graph column is shown, under the
 * key commits.graph.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class CommitViewDefaults {

    private CommitViewDefaults() {
    }

    static void apply(@NotNull Preferences columnSettings, boolean showGraph) {
        columnSettings.putBoolean("commits.graph", showGraph);
    }
}
