/*
 * Writes each text of a list to a writer in order, with a separator writer emitting what goes
 * between neighbours; an empty list writes nothing, and an IOException from either writer
 * propagates.
 */
package norterex;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public final class JoinedWriter {
    public static void writeJoined(
        @NotNull final TextList texts,
        @NotNull final Writer writer,
        @NotNull final SeparatorWriter separationWriter)
        throws IOException
    {
        final int count = texts.size();
        for (int index = 0; index < count; ++index) {
            writer.write(texts.get(index));
            // the separator goes only between two texts, not after the last one
            if (index < count - 1) {
                separationWriter.write(writer);
            }
        }
    }
}
