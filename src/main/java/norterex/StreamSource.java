package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The bytes of a content (a file, a blob, a converted text), opened anew for each read.
 */
public interface StreamSource {

  @Nullable
  Object read(@NotNull StreamTask task) throws IOException;

  @NotNull
  static StreamSource of(@NotNull Path path) {
    return new FileStreamSource(path);
  }
}
