package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A source of the bytes of a file or blob.
 */
public interface ContentReader {

  @NotNull
  byte[] read() throws IOException, RepoException;
}
