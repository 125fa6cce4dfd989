/*
 * Loads, checks and writes git objects for a repository, looking first at the loose files under
 * objects and then in pack files. Packs open lazily: each Pack reads its JGit index and opens its
 * data file only on first use, and a failed lookup rescans the pack directory and replaces the
 * whole pack list when it changed. Pack entries are inflated in memory. Delta entries are rebuilt
 * by reading their base, by offset within the pack or by id through readRaw, and applying JGit's
 * BinaryDelta. Loading, lookup, insertion and pack-list changes are synchronized, so the pack list
 * and open files share one lock.
 */
package norterex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.eclipse.jgit.internal.storage.file.PackIndex;
import org.eclipse.jgit.internal.storage.pack.BinaryDelta;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The objects of a repository: loose objects (zlib-compressed files below objects/) and pack files, whose index JGit
 * reads.
 */
final class ObjectStore {

  /**
   * Loose blobs larger than 1 MiB (1048576 bytes) are not read into memory; their BlobObject gets
   * the file path instead.
   */
  private static final int STREAM_THRESHOLD = 1024 * 1024;
  /**
   * Pack entry type codes for a delta against a base at a lower offset in the same pack, and for
   * one against a base named by its 20-byte id.
   */
  private static final int OBJ_OFS_DELTA = 6;
  private static final int OBJ_REF_DELTA = 7;

  @NotNull
  private final Path objectsDir;
  @NotNull
  private final ThreadGuard guard;
  /**
   * Replaced by invalidate; each Pack holds its own open file, so the old list is closed before it
   * is dropped.
   */
  @NotNull
  private List<Pack> packs;

  ObjectStore(@NotNull List<Path> packFiles, @NotNull Path commonGitDir, @NotNull ThreadGuard guard) {
    this.objectsDir = commonGitDir.resolve("objects");
    this.guard = guard;
    this.packs = open(packFiles);
  }

  /**
   * The pack files (with their index) below objects/pack, newest first.
   */
  @NotNull
  static List<Path> scanPacks(@NotNull Path commonGitDir) {
    final List<Path> packFiles = new ArrayList<>();
    // Keeps a *.pack file only if its .idx sibling exists, e.g. pack-x.pack needs pack-x.idx.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(commonGitDir.resolve("objects").resolve("pack"), "*.pack")) {
      for (Path packFile : stream) {
        final String name = packFile.getFileName().toString();
        if (Files.isRegularFile(packFile.resolveSibling(name.substring(0, name.length() - ".pack".length()) + ".idx"))) {
          packFiles.add(packFile);
        }
      }
    }
    catch (NoSuchFileException ex) {
      // A repository without objects/pack simply has no packs rather than an error.
      return packFiles;
    }
    catch (IOException ex) {
      throw new IllegalStateException("Can't list the pack files of " + commonGitDir, ex);
    }
    // Newest modification time first, so recently written packs are searched first by findPack and
    // findByPrefix.
    packFiles.sort((first, second) -> Long.compare(second.toFile().lastModified(), first.toFile().lastModified()));
    return packFiles;
  }

  boolean isAvailable() {
    return Files.isDirectory(objectsDir);
  }

  @NotNull
  synchronized ObjectData load(@NotNull ObjectKey id, @Nullable ObjectKind kind) throws MissingObjectException2, IoFailureException, ConfigException3 {
    guard.run();
    final ObjectData object;
    try {
      object = read(id);
    }
    catch (IOException ex) {
      throw new IoFailureException(ex);
    }
    // read returns null when neither a loose file nor any pack holds the id; that is reported as
    // ConfigException3.
    if (object == null) {
      throw new ConfigException3(id);
    }
    // A null kind accepts any object; otherwise a mismatch raises MissingObjectException2 naming
    // the found and the wanted kind.
    if (kind != null && object.getKind() != kind) {
      throw new MissingObjectException2(id, object.getKind(), kind);
    }
    return object;
  }

  synchronized boolean contains(@NotNull ObjectKey id, @Nullable ObjectKind kind) throws LookupException {
    guard.run();
    try {
      // Without a kind, existence is checked from the loose file and the pack indexes without
      // inflating anything; with a kind the object is fully read just to learn its kind.
      if (kind == null) {
        return Files.isRegularFile(looseFile(id)) || findPack(id) != null;
      }
      final ObjectData object = read(id);
      return object != null && object.getKind() == kind;
    }
    catch (IOException ex) {
      throw new LookupException(ex);
    }
  }

  /**
   * Writes the object as loose object, unless it exists.
   */
  synchronized void insert(@NotNull ObjectData object) throws RepoException {
    guard.run();
    // Blob bytes must be held in memory here; checkNotNull fails for a blob without data.
    final byte[] content = object instanceof BlobObject
      ? Preconditions.checkNotNull(((BlobObject)object).data())
      : ((TreeObject)object).getContent();
    final Path file = looseFile(object.getId());
    // The file name is the object id, so an existing file already holds this object and nothing is
    // written.
    if (Files.exists(file)) {
      return;
    }
    try {
      Files.createDirectories(file.getParent());
      // The temp file sits in the target directory so the move below stays on one file system and
      // can be atomic.
      final Path temp = Files.createTempFile(file.getParent(), "tmp_obj_", "");
      try (OutputStream out = new DeflaterOutputStream(Files.newOutputStream(temp))) {
        // Git's loose format: kind name, a space, the content length and a NUL, then the content,
        // all deflated; e.g. a 5-byte blob starts with "blob 5\0".
        out.write((object.getKind().name() + " " + content.length + "\0").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
      }
      try {
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
      }
      catch (FileAlreadyExistsException ex) {
        Files.delete(temp);
      }
    }
    catch (IOException ex) {
      throw new IoFailureException(ex);
    }
  }

  /**
   * Passes the id of each object whose name starts with the bytes of {@code prefix}.
   */
  synchronized void findByPrefix(@NotNull byte[] prefix, @NotNull Consumer consumer) throws LookupException {
    guard.run();
    // The prefix needs at least one byte, as its first two hex digits name the loose-object
    // directory.
    final String hex = Strings.toHex(prefix, false);
    // A set, so an object that is both loose and packed reaches the consumer once.
    final Set<ObjectKey> ids = new HashSet<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(objectsDir.resolve(hex.substring(0, 2)))) {
      for (Path file : stream) {
        // Loose file names hold the id without its first two hex digits; e.g. prefix abcd reads
        // directory ab, and file cd12... gives abcd12..., kept when 40 chars long and a valid key.
        final String name = hex.substring(0, 2) + file.getFileName();
        if (name.length() == 40 && name.startsWith(hex) && ObjectKeyFactory.isObjectKey(name)) {
          ids.add(ObjectKeyFactory.parse(name));
        }
      }
    }
    catch (NoSuchFileException ex) {
      // no loose object with this prefix
    }
    catch (IOException ex) {
      throw new LookupException(ex);
    }

    try {
      final Set<ObjectId> matches = new HashSet<>();
      for (Pack pack : packs) {
        // Integer.MAX_VALUE as the limit makes each index report every match.
        pack.index().resolve(matches, AbbreviatedObjectId.fromString(hex), Integer.MAX_VALUE);
      }
      matches.forEach(match -> ids.add(ObjectKeyFactory.of(match)));
    }
    catch (IOException ex) {
      throw new LookupException(ex);
    }
    ids.forEach(consumer);
  }

  /**
   * Closes the open pack files; they are opened again when read.
   */
  synchronized void close() {
    for (Pack pack : packs) {
      pack.close();
    }
  }

  /**
   * Looks for pack files again, as objects may have been fetched meanwhile.
   */
  synchronized void invalidate() {
    // The list is replaced, not merged; indexes of packs that still exist are loaded again on next
    // use.
    close();
    packs = open(scanPacks(objectsDir.getParent()));
  }

  @Nullable
  private ObjectData read(@NotNull ObjectKey id) throws IOException {
    final Path file = looseFile(id);
    // A loose object wins over a packed copy of the same id.
    if (Files.isRegularFile(file)) {
      return readLoose(id, file);
    }
    final Pack pack = findPack(id);
    if (pack == null) {
      return null;
    }
    // Packed objects are rebuilt in full in memory, deltas included, whatever their size.
    final Raw raw = pack.read(pack.index().findOffset(ObjectId.fromString(id.getName())));
    final ObjectKind kind = ObjectKind.fromType(raw.type);
    return kind == ObjectKind.blob
      ? new BlobObject(id, raw.data.length, raw.data, null, guard)
      : new TreeObject(id, kind, raw.data);
  }

  @NotNull
  private ObjectData readLoose(@NotNull ObjectKey id, @NotNull Path file) throws IOException {
    try (InputStream stream = new InflaterInputStream(Files.newInputStream(file))) {
      final StringBuilder header = new StringBuilder();
      // The header is read byte by byte up to the NUL; running out before it means the file is
      // truncated or corrupt.
      for (int ch = stream.read(); ch != 0; ch = stream.read()) {
        if (ch < 0) {
          throw new EOFException("Corrupt object " + file);
        }
        header.append((char)ch);
      }
      final int space = header.indexOf(" ");
      final ObjectKind kind = ObjectKind.valueOf(header.substring(0, space));
      final long size = Long.parseLong(header.substring(space + 1));
      // Only blobs are left on disk; trees, commits and tags are always read whole.
      if (kind == ObjectKind.blob && size > STREAM_THRESHOLD) {
        return new BlobObject(id, size, null, file, guard);
      }
      final byte[] content = stream.readNBytes((int)size);
      // readNBytes returns fewer bytes at end of stream, so a short array means the content is
      // shorter than the header's size.
      if (content.length != size) {
        throw new EOFException("Corrupt object " + file);
      }
      return kind == ObjectKind.blob ? new BlobObject(id, size, content, null, guard) : new TreeObject(id, kind, content);
    }
  }

  /**
   * The type and the content of an object, whether loose or packed.
   */
  @NotNull
  private Raw readRaw(@NotNull ObjectId id) throws IOException {
    // Serves ref-delta bases, which may be loose even when the delta is packed; a missing base is
    // an IOException rather than null.
    final ObjectKey key = ObjectKeyFactory.of(id);
    final Path file = looseFile(key);
    if (Files.isRegularFile(file)) {
      try (InputStream stream = new InflaterInputStream(Files.newInputStream(file))) {
        final byte[] all = stream.readAllBytes();
        int end = 0;
        while (all[end] != 0) {
          end++;
        }
        final String header = new String(all, 0, end, StandardCharsets.US_ASCII);
        final byte[] content = new byte[all.length - end - 1];
        System.arraycopy(all, end + 1, content, 0, content.length);
        // getId gives the numeric pack type code, so a loose base yields the same Raw shape as a
        // packed one.
        return new Raw(ObjectKind.valueOf(header.substring(0, header.indexOf(' '))).getId(), content);
      }
    }
    final Pack pack = findPack(key);
    if (pack == null) {
      throw new IOException("Missing delta base " + id.name());
    }
    return pack.read(pack.index().findOffset(id));
  }

  /**
   * The pack holding the object; on a miss the pack directory is read again, as git may have added packs.
   */
  @Nullable
  private Pack findPack(@NotNull ObjectKey id) throws IOException {
    final ObjectId objectId = ObjectId.fromString(id.getName());
    // The first pack listing the id wins, in the newest-first order of scanPacks.
    for (Pack pack : packs) {
      if (pack.index().hasObject(objectId)) {
        return pack;
      }
    }
    final List<Path> packFiles = scanPacks(objectsDir.getParent());
    // The list is reloaded only when the set of pack paths on disk differs from the open one.
    if (packFiles.size() != packs.size() || !packFiles.containsAll(packs.stream().map(pack -> pack.packFile).toList())) {
      invalidate();
      // After invalidate the lists match, so the retry returns null unless the directory changed
      // again in between.
      return findPack(id);
    }
    return null;
  }

  @NotNull
  private Path looseFile(@NotNull ObjectKey id) {
    final String name = id.getName();
    // Example: id abcdef... maps to objects/ab/cdef....
    return objectsDir.resolve(name.substring(0, 2)).resolve(name.substring(2));
  }

  @NotNull
  private List<Pack> open(@NotNull List<Path> packFiles) {
    final List<Pack> opened = new ArrayList<>();
    for (Path packFile : packFiles) {
      opened.add(new Pack(packFile));
    }
    return opened;
  }

  /**
   * type is the numeric pack type code that ObjectKind.fromType turns into a kind; data is the
   * full inflated content.
   */
  private static final class Raw {
    final int type;
    @NotNull
    final byte[] data;

    Raw(int type, @NotNull byte[] data) {
      this.type = type;
      this.data = data;
    }
  }

  /**
   * A pack file: the index tells where an object starts; the entry there is a zlib-compressed object or a delta
   * against another object (by offset or by id).
   */
  private final class Pack {
    @NotNull
    private final Path packFile;
    /**
     * Loaded on the first index call and kept; close only releases the data file.
     */
    @Nullable
    private PackIndex index;
    @Nullable
    private RandomAccessFile file;

    Pack(@NotNull Path packFile) {
      this.packFile = packFile;
    }

    @NotNull
    PackIndex index() throws IOException {
      if (index == null) {
        final String name = packFile.getFileName().toString();
        index = PackIndex.open(packFile.resolveSibling(name.substring(0, name.length() - ".pack".length()) + ".idx").toFile());
      }
      return index;
    }

    @NotNull
    Raw read(long offset) throws IOException {
      if (file == null) {
        file = new RandomAccessFile(packFile.toFile(), "r");
      }
      // 32 bytes hold the type-and-size varint plus an offset varint or a 20-byte base id; near
      // the end of the file fewer are read.
      final byte[] header = new byte[32];
      file.seek(offset);
      file.readFully(header, 0, (int)Math.min(header.length, file.length() - offset));

      int pos = 0;
      int ch = header[pos++] & 0xff;
      // First byte: bit 7 flags more bytes, bits 4 to 6 are the type, bits 0 to 3 the low size
      // bits; each later byte adds 7 bits. Example: 0x95 0x0A gives type 1 and size 5 | 10 << 4 =
      // 165.
      final int type = ch >> 4 & 7;
      long size = ch & 15;
      int shift = 4;
      while ((ch & 0x80) != 0) {
        ch = header[pos++] & 0xff;
        size |= (long)(ch & 0x7f) << shift;
        shift += 7;
      }

      switch (type) {
        case OBJ_OFS_DELTA: {
          ch = header[pos++] & 0xff;
          long distance = ch & 0x7f;
          while ((ch & 0x80) != 0) {
            ch = header[pos++] & 0xff;
            // Each continuation adds one before shifting, so bytes 0x81 0x00 give (1 + 1) << 7 =
            // 256.
            distance = (distance + 1) << 7 | ch & 0x7f;
          }
          // size here is the inflated length of the delta itself, not of the rebuilt object.
          final byte[] delta = inflate(offset + pos, size);
          // The base lies distance bytes before this entry; if it is a delta too, the recursive
          // read resolves it.
          final Raw base = read(offset - distance);
          return new Raw(base.type, BinaryDelta.apply(base.data, delta));
        }
        case OBJ_REF_DELTA: {
          final ObjectId baseId = ObjectId.fromRaw(header, pos);
          // The 20-byte base id follows the header, so the compressed delta starts 20 bytes later.
          final byte[] delta = inflate(offset + pos + 20, size);
          final Raw base = readRaw(baseId);
          return new Raw(base.type, BinaryDelta.apply(base.data, delta));
        }
        default:
          return new Raw(type, inflate(offset + pos, size));
      }
    }

    void close() {
      if (file != null) {
        try {
          file.close();
        }
        catch (IOException ex) {
          // closing for reading only
        }
        // Cleared so the next read opens the file again.
        file = null;
      }
    }

    @NotNull
    private byte[] inflate(long position, long size) throws IOException {
      final RandomAccessFile input = Preconditions.checkNotNull(file);
      final byte[] result = new byte[(int)size];
      final byte[] buffer = new byte[8192];
      final Inflater inflater = new Inflater();
      try {
        long next = position;
        int done = 0;
        // New 8 KB chunks are read from the pack only once the inflater has used up its input,
        // until size bytes are produced.
        while (done < size) {
          if (inflater.needsInput()) {
            input.seek(next);
            final int read = input.read(buffer);
            if (read <= 0) {
              throw new EOFException("Truncated pack file " + packFile);
            }
            next += read;
            inflater.setInput(buffer, 0, read);
          }
          final int inflated = inflater.inflate(result, done, result.length - done);
          // No output from a finished stream or one asking for a dictionary means it ended before
          // size bytes.
          if (inflated == 0 && (inflater.finished() || inflater.needsDictionary())) {
            throw new IOException("Corrupt object in pack file " + packFile);
          }
          done += inflated;
        }
      }
      catch (DataFormatException ex) {
        throw new IOException("Corrupt object in pack file " + packFile, ex);
      }
      finally {
        // Frees the inflater's native memory on success and on failure alike.
        inflater.end();
      }
      return result;
    }
  }
}
