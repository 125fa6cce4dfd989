/*
 * Wraps a parsed JSON value; asText returns a string value without quotes, and any other value as
 * the JSON text json-simple writes for it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONValue;

public final class JsonNode {

    private final Object value;

    JsonNode(Object value) {
        this.value = value;
    }

    @NotNull
    public String asText() {
        return value instanceof String ? (String) value : toString();
    }

    @Override
    public String toString() {
        return JSONValue.toJSONString(value);
    }
}
