package norterex;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text file opened for reading in its encoding; {@link #close()} releases it.
 */
public final class FileHandle {

  private final Path path;
  private final TextFileSupport encoding;
  @Nullable
  private Reader reader;

  FileHandle(@NotNull Path path, @NotNull TextFileSupport encoding) {
    this.path = path;
    this.encoding = encoding;
  }

  /**
   * @return the rest of the file's text
   */
  @NotNull
  public String read() throws IOException {
    if (reader == null) {
      reader = encoding.createReader(Files.newInputStream(path));
    }
    final StringBuilder text = new StringBuilder();
    final char[] buffer = new char[8192];
    for (int count; (count = reader.read(buffer)) >= 0; ) {
      text.append(buffer, 0, count);
    }
    return text.toString();
  }

  public void close() {
    if (reader != null) {
      try {
        reader.close();
      }
      catch (IOException ignored) {
        // only read from
      }
    }
  }
}
