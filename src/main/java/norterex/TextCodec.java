/*
 * Wraps byte streams as character streams for reading and writing. Either creator may throw
 * IOException.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes the text of a file.
 */
public interface TextCodec {

  @NotNull
  Reader createReader(@NotNull InputStream in) throws IOException;

  @NotNull
  Writer createWriter(@NotNull OutputStream out) throws IOException;

  LineSeparatorWriter supplyLineSeparatorWriter();
}
