/*
 * Parses a git index file held wholly in memory and streams each entry to an EntryVisitor,
 * stopping early when the visitor returns false. read checks the length, optionally the trailing
 * hash, the signature, the version (2 to 4) and the entry count. It then decodes each entry,
 * rebuilding version 4 prefix-compressed paths from the previous path and skipping the padding of
 * versions 2 and 3, and afterwards walks the extension records. Both read and readChecksum report
 * the trailing 20 bytes as the checksum, or null when those bytes are all zero.
 */
package norterex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses <code>.git/index</code>, versions 2 to 4.
 */
public final class IndexFileReader {

  /**
   * A file needs at least the 12-byte header (signature, version, count) plus these trailing bytes
   * to be parsed.
   */
  private static final int CHECKSUM_LENGTH = 20;

  /**
   * Receives the entries of the index in file order.
   */
  public interface EntryVisitor {
    /**
     * @param path         The path bytes; a sparse directory entry ends with '/'.
     * @param changedNanos ctime in nanoseconds.
     * @param extended     Whether the entry has the extended flags of version 3.
     * @param nameLength   The name length stored in the flags (at most 0xFFF).
     * @param flags        The raw flags, extended flags in the upper 16 bits.
     * @return Whether to go on.
     */
    boolean visit(byte[] path, long changedNanos, ObjectKey id, boolean extended, ConflictStage stage, boolean skipWorktree,
                  boolean assumeValid, boolean intentToAdd, FileMode2 mode, long modifiedNanos, long size, int nameLength,
                  int flags) throws IOException, RepoException;
  }

  private IndexFileReader() {
  }

  /**
   * @return The checksum at the end of the index, or null if there is no index or it has none (index.skipHash).
   */
  @Nullable
  public static ObjectKey readChecksum(@NotNull Path indexFile) {
    try {
      final byte[] data = Files.readAllBytes(indexFile);
      // A file too short for header plus checksum gives null rather than an error; any I/O
      // failure, a missing file included, also gives null.
      return data.length < 12 + CHECKSUM_LENGTH ? null : checksumOf(data);
    }
    catch (IOException e) {
      return null;
    }
  }

  /**
   * Reads all entries; extensions are skipped as git does.
   *
   * @return The checksum of the file, or null if there is no index.
   */
  @Nullable
  @SneakyThrows
  public static ObjectKey read(@NotNull Path indexFile, @NotNull EntryVisitor visitor, boolean verifyChecksum) {
    final byte[] data;
    try {
      data = Files.readAllBytes(indexFile);
    }
    catch (NoSuchFileException e) {
      return null;
    }
    if (data.length < 12 + CHECKSUM_LENGTH) {
      throw corrupt(indexFile, "file too short");
    }
    final int end = data.length - CHECKSUM_LENGTH;
    // An all-zero trailer means no hash was written, so verification is skipped even when
    // requested.
    if (verifyChecksum && checksumOf(data) != null) {
      final MessageDigest digest = Repository3.newDigest();
      digest.update(data, 0, end);
      if (!Arrays.equals(digest.digest(), Arrays.copyOfRange(data, end, data.length))) {
        throw corrupt(indexFile, "checksum mismatch");
      }
    }
    // The buffer ends before the trailer, so the later remaining() checks never count the checksum
    // bytes.
    final ByteBuffer buffer = ByteBuffer.wrap(data, 0, end);
    if (buffer.getInt() != 0x44495243) {
      throw corrupt(indexFile, "bad signature");
    }
    final int version = buffer.getInt();
    if (version < 2 || version > 4) {
      throw corrupt(indexFile, "unsupported version " + version);
    }
    final int count = buffer.getInt();
    // In version 4 each path is stored as a suffix of the previous path; starting from an empty
    // path means the first entry can strip nothing.
    byte[] previous = new byte[0];
    boolean proceed = true;
    for (int i = 0; i < count && proceed; i++) {
      final int start = buffer.position();
      // Seconds and nanoseconds are unsigned 32-bit fields combined into nanoseconds, e.g. 2 s and
      // 5 ns give 2000000005.
      final long ctime = Integer.toUnsignedLong(buffer.getInt()) * 1_000_000_000L + Integer.toUnsignedLong(buffer.getInt());
      final long mtime = Integer.toUnsignedLong(buffer.getInt()) * 1_000_000_000L + Integer.toUnsignedLong(buffer.getInt());
      // Skips the dev and ino fields; the skip after the mode passes over uid and gid.
      buffer.position(buffer.position() + 8);
      final int rawMode = buffer.getInt();
      buffer.position(buffer.position() + 8);
      final long size = Integer.toUnsignedLong(buffer.getInt());
      final byte[] id = new byte[20];
      buffer.get(id);
      // In these 16 bits, 0x8000 is assume-valid, 0x4000 is extended, bits 12-13 are the stage and
      // the low 12 bits are the name length.
      int flags = buffer.getShort() & 0xFFFF;
      final boolean extended = (flags & 0x4000) != 0;
      if (extended) {
        if (version < 3) {
          throw corrupt(indexFile, "extended flags in version 2");
        }
        // The extended word goes in the upper half, so at the visit call 0x40000000 is
        // skip-worktree and 0x20000000 is intent-to-add.
        flags |= (buffer.getShort() & 0xFFFF) << 16;
      }
      final byte[] path;
      if (version == 4) {
        // The number of trailing bytes to drop from the previous path before the new suffix is
        // appended.
        final int strip = readVarint(buffer);
        if (strip > previous.length) {
          throw corrupt(indexFile, "bad path prefix");
        }
        final byte[] suffix = readName(buffer, indexFile);
        // Example: previous "src/a.txt" (9 bytes), strip 5, suffix "b.txt": the copy keeps "src/",
        // and the suffix is written after it, giving "src/b.txt".
        path = Arrays.copyOf(previous, previous.length - strip + suffix.length);
        System.arraycopy(suffix, 0, path, previous.length - strip, suffix.length);
      }
      else {
        path = readName(buffer, indexFile);
        // Versions 2 and 3 pad each entry with NULs to a multiple of 8 bytes, counted from its
        // start and including the NUL that readName consumed; 62 header bytes plus a 10-byte name
        // with its NUL gives 72, already aligned, while 73 would round up to 80.
        final int length = buffer.position() - start;
        buffer.position(start + ((length + 7) & ~7));
      }
      previous = path;
      proceed = visitor.visit(path, ctime, ObjectKeyFactory.fromBytes(id), extended, ConflictStage.of((flags >> 12) & 3),
                              (flags & 0x40000000) != 0, (flags & 0x8000) != 0, (flags & 0x20000000) != 0, toMode(rawMode, indexFile),
                              mtime, size, flags & 0xFFF, flags);
    }
    // Each extension is a 4-byte signature and a 4-byte length followed by that many bytes; the
    // loop ends when fewer than 8 bytes remain or the visitor has stopped.
    while (proceed && buffer.remaining() >= 8) {
      final byte[] signature = new byte[4];
      buffer.get(signature);
      final int length = buffer.getInt();
      // Signatures starting with an uppercase letter are optional and skipped; any other signature
      // is rejected unless it is "sdir".
      if (signature[0] < 'A' || signature[0] > 'Z') {
        if (!Arrays.equals(signature, "sdir".getBytes())) {
          throw new RepoException("The index uses the '" + new String(signature) + "' extension, which is not supported.");
        }
      }
      buffer.position(buffer.position() + length);
    }
    return checksumOf(data);
  }

  /**
   * Decodes git's offset varint: 7 bits per byte, with the high bit meaning more follows, and each
   * continuation adds one before shifting, so the bytes 0x80 0x00 decode to 128, not 0.
   */
  private static int readVarint(@NotNull ByteBuffer buffer) {
    int c = buffer.get() & 0xFF;
    int value = c & 0x7F;
    while ((c & 0x80) != 0) {
      c = buffer.get() & 0xFF;
      value = ((value + 1) << 7) | (c & 0x7F);
    }
    return value;
  }

  /**
   * Returns the bytes up to the next NUL, without it, and leaves the position just past the NUL;
   * reaching the buffer's limit first means the file is corrupt.
   */
  @NotNull
  private static byte[] readName(@NotNull ByteBuffer buffer, @NotNull Path indexFile) throws CorruptIndexException {
    final int start = buffer.position();
    while (buffer.hasRemaining()) {
      if (buffer.get() == 0) {
        final byte[] name = new byte[buffer.position() - 1 - start];
        // The buffer wraps the data from offset 0, so buffer positions are array indexes.
        System.arraycopy(buffer.array(), start, name, 0, name.length);
        return name;
      }
    }
    throw corrupt(indexFile, "unterminated path");
  }

  @NotNull
  private static FileMode2 toMode(int rawMode, @NotNull Path indexFile) throws CorruptIndexException {
    // The type bits above the permissions select the mode; only regular files look at the
    // owner-execute bit 0100, so 0100755 maps to executable and 0100644 to regular.
    switch (rawMode >>> 12) {
      case 0x8:
        return (rawMode & 0100) != 0 ? FileMode2.EXECUTABLE_FILE : FileMode2.REGULAR_FILE;
      case 0xA:
        return FileMode2.SYMLINK;
      case 0xE:
        return FileMode2.GITLINK;
      case 0x4:
        return FileMode2.TREE;
      default:
        throw corrupt(indexFile, "bad mode " + Integer.toOctalString(rawMode));
    }
  }

  /**
   * Takes the last 20 bytes of the whole file; all zeros mean no hash was written, giving null.
   */
  @Nullable
  private static ObjectKey checksumOf(@NotNull byte[] data) {
    final byte[] checksum = Arrays.copyOfRange(data, data.length - CHECKSUM_LENGTH, data.length);
    for (byte b : checksum) {
      if (b != 0) {
        return ObjectKeyFactory.fromBytes(checksum);
      }
    }
    return null;
  }

  @NotNull
  private static CorruptIndexException corrupt(@NotNull Path indexFile, @NotNull String reason) {
    return new CorruptIndexException("Corrupt index file", "The index file at '" + indexFile + "' is corrupt: " + reason + ".");
  }
}
