/*
 * A step that writes its text to a given Writer, passing on IOException.
 */
package norterex;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface SeparatorWriter {

    void write(@NotNull Writer writer) throws IOException;
}
