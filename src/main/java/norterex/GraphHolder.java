/*
 * Holds one CacheHolder for its lifetime and exposes only that holder's settings.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class GraphHolder {
    @NotNull private final CacheHolder graph = new CacheHolder();

    public CacheSettings getGraph() {
        return graph.getSettings();
    }
}
