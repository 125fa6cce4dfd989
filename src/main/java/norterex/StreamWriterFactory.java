/*
 * Wraps an output stream in a Writer. Creating the Writer may fail with an IOException.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public interface StreamWriterFactory {

  @NotNull
  Writer create(@NotNull OutputStream stream) throws IOException;
}
