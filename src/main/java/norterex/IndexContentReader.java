/*
 * Reads the whole content of one object, by id, from the scanner's repository on demand. It goes
 * through Repository3.requireObjectContent with StreamTask::readAll as the stream consumer, then
 * casts the result to a byte array.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The content of a blob of the scanner's repository.
 */
final class IndexContentReader implements ContentReader {
  @NotNull
  private final StatusScanner scanner;
  @NotNull
  private final ObjectKey id;

  IndexContentReader(@NotNull StatusScanner scanner, @NotNull ObjectKey id) {
    this.scanner = scanner;
    this.id = id;
  }

  @NotNull
  @Override
  public byte[] read() throws RepoException {
    return (byte[])Repository3.requireObjectContent(scanner.repository, id, StreamTask::readAll);
  }
}
