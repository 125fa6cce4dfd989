/*
 * Serializes a JSON object tree so that each object member or array element sits on its own line,
 * indented by the given string once per nesting level. write starts the recursion at level 0 and
 * then flushes. writeValue sends maps and collections to writeEntries, which calls writeValue
 * again for each child, and hands scalars to JSONValue.toJSONString. I/O failures surface as
 * UncheckedIOException.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Writes JSON with one member per line, nested levels indented.
 */
public final class IndentedJsonWriter {

    @NotNull
    private final String indent;
    @NotNull
    private final Writer out;

    public IndentedJsonWriter(@NotNull String indent, @NotNull Writer out) {
        this.indent = indent;
        this.out = out;
    }

    public void write(@NotNull JSONObject object) {
        try {
            writeValue(object, 0);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeValue(Object value, int level) throws IOException {
        if (value instanceof Map<?, ?> map) {
            writeEntries(map.entrySet().iterator(), level, '{', '}');
        } else if (value instanceof Collection<?> collection) {
            writeEntries(collection.iterator(), level, '[', ']');
        } else {
            out.write(JSONValue.toJSONString(value));
        }
    }

    private void writeEntries(Iterator<?> iterator, int level, char open, char close) throws IOException {
        out.write(open);
        // Empty containers stay on one line, as {} or [], with no newline or indent inside.
        if (!iterator.hasNext()) {
            out.write(close);
            return;
        }

        while (iterator.hasNext()) {
            final Object item = iterator.next();
            out.write('\n');
            // Children sit one level deeper than their container: with a two-space indent, members
            // of the top object get two spaces and members nested inside them get four.
            out.write(indent.repeat(level + 1));
            if (item instanceof Map.Entry<?, ?> entry) {
                // Keys of any type are turned into strings and quoted, since JSON keys must be
                // strings.
                out.write(JSONValue.toJSONString(String.valueOf(entry.getKey())));
                out.write(": ");
                writeValue(entry.getValue(), level + 1);
            } else {
                writeValue(item, level + 1);
            }
            // hasNext is checked after the item is written, so every item except the last gets a
            // trailing comma.
            if (iterator.hasNext()) {
                out.write(',');
            }
        }
        out.write('\n');
        // The closing bracket goes on its own line, aligned with the container's own level.
        out.write(indent.repeat(level));
        out.write(close);
    }
}
