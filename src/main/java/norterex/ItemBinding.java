/*
 * Ties a value to the key and source reference it belongs to. All three are required non-null and
 * fixed at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class ItemBinding {
    private final Remote key;
    private final AbstractSourceRef source;
    /**
     * Typed as Object, so callers must cast the value to the type they expect.
     */
    private final Object value;

    public ItemBinding(@NotNull Remote key, @NotNull AbstractSourceRef source, @NotNull Object value) {
        this.key = key;
        this.source = source;
        this.value = value;
    }

    @NotNull
    public Remote getKey() {
        return this.key;
    }

    @NotNull
    public AbstractSourceRef getSource() {
        return this.source;
    }

    @NotNull
    public Object getValue() {
        return this.value;
    }
}
