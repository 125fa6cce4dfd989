/*
 * Adapter that reads the JSON object stored under its fixed name in the document root and hands
 * it, with an incoming object, to the document's mergePages.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

class ObjectAdapter extends BaseAdapter {
    @NotNull
    private final String name;

    public ObjectAdapter(@NotNull String name, @NotNull QueryNode node) {
        super(node);
        this.name = name;
    }

    @Override
    @NotNull
    public String getName() {
        return this.name;
    }

    @Override
    public void write(JsonDocument document, JSONObject object) {
        // The incoming object must have exactly two keys before anything is merged.
        Preconditions.check(object.keySet().size() == 2);
        document.mergePages(JsonAccess.getRequired(document.root, this.name, JSONObject.class), object);
    }
}
