package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link ContentSource} that creates a new {@link InputStream} to a {@link Path}.
 */
class FileStreamSource implements StreamSource {

  final Path path;

  FileStreamSource(Path path) {
    this.path = path;
  }

  @Override
  public Object read(@NotNull StreamTask consumer) throws IOException {
    try (InputStream in = Files.newInputStream(path)) {
      return consumer.run(in);
    }
  }
}
