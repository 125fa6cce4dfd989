/*
 * Creates a Reader over a given input stream; creating it may fail with IOException.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

public interface StreamReaderFactory {

  @NotNull
  Reader create(@NotNull InputStream stream) throws IOException;
}
