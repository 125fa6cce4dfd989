package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONValue;

/**
 * The arguments of a GraphQL field, written in the order they were put: strings quoted, numbers as they are, enum
 * values and lists of them bare, input objects in braces.
 */
public final class Arguments {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(@NotNull String name, @NotNull Object value) {
        values.put(name, value instanceof String ? JSONValue.toJSONString(value) : String.valueOf(value));
    }

    public void put(@NotNull String name, @NotNull String... enumValues) {
        values.put(name, "[" + String.join(", ", enumValues) + "]");
    }

    public void putLiteral(@NotNull String name, @NotNull String enumValue) {
        values.put(name, enumValue);
    }

    @NotNull
    public Arguments object(@NotNull String name) {
        final Arguments object = new Arguments();
        values.put(name, object);
        return object;
    }

    public void appendTo(@NotNull StringBuilder builder) {
        String separator = "";
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            builder.append(separator).append(entry.getKey()).append(": ");
            if (entry.getValue() instanceof Arguments object) {
                builder.append('{');
                object.appendTo(builder);
                builder.append('}');
            } else {
                builder.append(entry.getValue());
            }
            separator = ", ";
        }
    }
}
