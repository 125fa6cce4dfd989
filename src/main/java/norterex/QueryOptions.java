package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How a connection runs a query (GitHubConnection.processWith); the defaults follow every page.
 */
public final class QueryOptions {
    private static final QueryOptions DEFAULTS = new QueryOptions();

    private QueryOptions() {
    }

    @NotNull
    public static QueryOptions defaults() {
        return DEFAULTS;
    }
}
