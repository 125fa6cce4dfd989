/*
 * A callback that consumes an open input stream and returns a result. of adapts it to a
 * ContentOption, and readAll reads a stream fully; both wrap IOException in RepoException.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StreamTask {

  @Nullable
  Object run(@NotNull InputStream stream) throws IOException;

  @NotNull
  static ContentOption of(@NotNull StreamTask task) {
    return stream -> {
      try {
        return task.run(stream);
      }
      catch (IOException ex) {
        throw new RepoException(ex);
      }
    };
  }

  @NotNull
  static byte[] readAll(@NotNull InputStream stream) throws RepoException {
    try {
      return stream.readAllBytes();
    }
    catch (IOException ex) {
      throw new RepoException(ex);
    }
  }
}
