/*
 * Base for adapters that own a query node; subclasses give a name and write JSON output, and
 * toQuery renders the node as text through QueryNode.build.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

abstract class BaseAdapter {
    private final QueryNode node;

    @NotNull
    public abstract String getName();

    public abstract void write(JsonDocument document, JSONObject object);

    protected BaseAdapter(@NotNull QueryNode node) {
        this.node = node;
    }

    public final String toQuery() {
        return this.node.build();
    }
}
