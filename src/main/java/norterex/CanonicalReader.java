package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The content of another reader with every CRLF turned into LF.
 */
final class CanonicalReader implements ContentReader {
  @NotNull
  private final ContentReader reader;

  CanonicalReader(@NotNull ContentReader reader) {
    this.reader = reader;
  }

  @NotNull
  @Override
  public byte[] read() throws IOException, RepoException {
    return EolConverter.toLf(reader.read());
  }
}
