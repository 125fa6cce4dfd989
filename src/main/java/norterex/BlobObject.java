package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.InflaterInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A blob: its content in memory, or (if large) the loose object file it is streamed from.
 */
final class BlobObject extends ObjectData {

  private final long length;
  @Nullable
  private final byte[] content;
  @Nullable
  private final Path looseFile;
  @NotNull
  private final ThreadGuard guard;

  BlobObject(@NotNull ObjectKey id, long length, @Nullable byte[] content, @Nullable Path looseFile, @NotNull ThreadGuard guard) {
    super(id, ObjectKind.blob);
    this.length = length;
    this.content = content;
    this.looseFile = looseFile;
    this.guard = guard;
  }

  long length() {
    return length;
  }

  /**
   * The content, or null if it is too large to be held in memory.
   */
  @Nullable
  byte[] data() {
    return content;
  }

  @Nullable
  Object readWith(@NotNull ContentOption option) throws RepoException {
    guard.run();
    if (content != null) {
      return option.consume(new ByteArrayInputStream(content));
    }

    try (InputStream stream = new InflaterInputStream(Files.newInputStream(Preconditions.checkNotNull(looseFile)))) {
      int ch;
      do {
        ch = stream.read();
      }
      while (ch > 0);
      return option.consume(stream);
    }
    catch (IOException ex) {
      throw new IoFailureException(ex);
    }
  }
}
