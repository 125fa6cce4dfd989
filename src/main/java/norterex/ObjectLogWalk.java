/*
 * Walks several trees side by side in git's path order, keeping a stack of levels with one entry
 * reader per tree, or null where that tree lacks the directory. Each moveNext takes the smallest
 * current name across the readers, records every tree's id and mode at that name, advances those
 * readers, and descends into it when any of them is a tree. The getters describe only the entry of
 * the last moveNext, because ids, modes and path are overwritten on each step, so call moveNext
 * before reading them.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;

import org.eclipse.jgit.lib.FileMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks several trees side by side, recursively, in git's path order; optionally only the paths where they differ.
 */
final class ObjectLogWalk implements TreeCursor {

  @NotNull
  private final ObjectKey[] treeIds;
  @NotNull
  private final ObjectSource store;
  /**
   * When set and there is more than one tree, paths where every tree has the same id and mode are
   * skipped, and so is their subtree.
   */
  private final boolean anyDiffOnly;
  /**
   * When set, directories are returned too, before their contents; otherwise only non-tree entries
   * are.
   */
  private final boolean includeTrees;
  @NotNull
  private final ThreadGuard guard;
  private final Deque<Level> levels = new ArrayDeque<>();
  /**
   * Per-tree id and mode at the current path, null for a tree without an entry there.
   */
  private final ObjectKey[] ids;
  private final FileMode2[] modes;
  private byte[] path = new byte[0];
  /**
   * The root level is opened lazily on the first moveNext.
   */
  private boolean started;

  ObjectLogWalk(@NotNull ObjectKey[] treeIds, @NotNull ObjectSource store, boolean anyDiffOnly, boolean includeTrees, @NotNull ThreadGuard guard) {
    this.treeIds = treeIds;
    this.store = store;
    this.anyDiffOnly = anyDiffOnly;
    this.includeTrees = includeTrees;
    this.guard = guard;
    this.ids = new ObjectKey[treeIds.length];
    this.modes = new FileMode2[treeIds.length];
  }

  @Override
  public boolean moveNext() throws MissingObjectException2, IoFailureException, ConfigException3 {
    guard.run();
    if (!started) {
      started = true;
      levels.push(new Level(open(treeIds), new byte[0]));
    }

    while (!levels.isEmpty()) {
      // Peeks without popping: the level stays until all its readers are exhausted.
      final Level level = levels.element();
      Entries first = null;
      for (Entries entries : level.entries) {
        // On equal names the earlier tree's reader is kept.
        if (entries != null && entries.hasEntry() && (first == null || entries.compareTo(first) < 0)) {
          first = entries;
        }
      }
      // Every reader at this level is done, so the walk returns to the parent directory.
      if (first == null) {
        levels.pop();
        continue;
      }

      final byte[] name = first.name();
      final boolean isTree = first.isTree();
      boolean anyTree = false;
      for (int i = 0; i < level.entries.length; i++) {
        final Entries entries = level.entries[i];
        // Matching uses name and tree flag together, so a file "foo" in one tree and a directory
        // "foo" in another come out as two separate steps.
        if (entries != null && entries.hasEntry() && entries.compareTo(name, isTree) == 0) {
          ids[i] = entries.id();
          modes[i] = entries.mode();
          anyTree |= modes[i] == FileMode2.TREE;
          entries.advance();
        }
        else {
          ids[i] = null;
          modes[i] = null;
        }
      }

      // The path is the level prefix, which ends in '/' below the root, followed by the entry
      // name.
      path = Arrays.copyOf(level.prefix, level.prefix.length + name.length);
      System.arraycopy(name, 0, path, level.prefix.length, name.length);
      // Equal entries are skipped without descending, since equal tree ids mean equal contents.
      if (anyDiffOnly && treeIds.length > 1 && allEqual()) {
        continue;
      }

      if (anyTree) {
        final ObjectKey[] subtrees = new ObjectKey[ids.length];
        for (int i = 0; i < ids.length; i++) {
          // Only trees that hold a tree at this name get a reader at the new level; the others
          // stay null there.
          subtrees[i] = modes[i] == FileMode2.TREE ? ids[i] : null;
        }
        // The child prefix is the directory's path plus '/', so "src" gives children like
        // "src/Main.java".
        final byte[] prefix = Arrays.copyOf(path, path.length + 1);
        prefix[path.length] = '/';
        levels.push(new Level(open(subtrees), prefix));
        if (includeTrees) {
          return true;
        }
        continue;
      }
      return true;
    }
    return false;
  }

  @Override
  public byte[] getRawPath() {
    return path;
  }

  @Override
  public String getPath() {
    return new String(path, StandardCharsets.UTF_8);
  }

  @NotNull
  @Override
  public FilePathSpec getPathFor(PathFactory pathFactory) {
    return pathFactory.create(path, path.length);
  }

  @Nullable
  @Override
  public ObjectKey getObjectIdAt(int index) {
    return ids[index];
  }

  @Override
  public int getEntryCount() {
    return treeIds.length;
  }

  /**
   * Fails for a tree that has no entry at the current path.
   */
  @NotNull
  @Override
  public FileMode2 getFileTypeAt(int index) {
    // Fails for a tree that has no entry at the current path.
    return Preconditions.checkNotNull(modes[index]);
  }

  @Override
  public boolean compareEntries(int index1, int index2) {
    // Two trees match when both ids and modes are equal, which includes both lacking the entry.
    return Objects.equals(ids[index1], ids[index2]) && modes[index1] == modes[index2];
  }

  private boolean allEqual() {
    for (int i = 1; i < ids.length; i++) {
      if (!compareEntries(0, i)) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  private Entries[] open(@NotNull ObjectKey[] trees) throws MissingObjectException2, IoFailureException, ConfigException3 {
    final Entries[] entries = new Entries[trees.length];
    for (int i = 0; i < trees.length; i++) {
      if (trees[i] != null) {
        // Each non-null tree id is loaded from the store as a tree object and read from its raw
        // content; null ids leave null readers, which the loops skip.
        entries[i] = new Entries(((TreeObject)store.getObject(trees[i], ObjectKind.tree)).getContent());
      }
    }
    return entries;
  }

  private static final class Level {
    @NotNull
    final Entries[] entries;
    @NotNull
    final byte[] prefix;

    Level(@NotNull Entries[] entries, @NotNull byte[] prefix) {
      this.entries = entries;
      this.prefix = prefix;
    }
  }

  /**
   * The entries ("mode name\0id") of a tree object, with one of them current.
   */
  private static final class Entries {
    @NotNull
    private final byte[] content;
    private int position;
    private int modeBits;
    private int nameStart;
    private int nameEnd;

    Entries(@NotNull byte[] content) {
      this.content = content;
      advance();
    }

    boolean hasEntry() {
      // nameEnd is set to 0 only once the content is used up; a present entry always has a name
      // after its mode, so its nameEnd is above 0.
      return nameEnd > 0;
    }

    void advance() {
      if (position >= content.length) {
        nameEnd = 0;
        return;
      }
      int bits = 0;
      int index = position;
      while (content[index] != ' ') {
        // Mode digits are octal, three bits each: "40000" gives 040000 and "100644" gives 0100644.
        bits = bits << 3 | content[index++] - '0';
      }
      modeBits = bits;
      nameStart = index + 1;
      nameEnd = nameStart;
      while (content[nameEnd] != 0) {
        nameEnd++;
      }
      // Skips the NUL after the name and the 20 raw id bytes to reach the next entry.
      position = nameEnd + 21;
    }

    @NotNull
    byte[] name() {
      return Arrays.copyOfRange(content, nameStart, nameEnd);
    }

    boolean isTree() {
      return (modeBits & FileMode.TYPE_MASK) == FileMode.TYPE_TREE;
    }

    @NotNull
    FileMode2 mode() {
      return FileMode2.of(FileMode.fromBits(modeBits));
    }

    @NotNull
    ObjectKey id() {
      // The id is the 20 bytes right after the name's NUL.
      return ObjectKeyFactory.fromBytes(Arrays.copyOfRange(content, nameEnd + 1, nameEnd + 21));
    }

    int compareTo(@NotNull Entries other) {
      return compareTo(other.name(), other.isTree());
    }

    /**
     * Git's order: names compare bytewise, a tree's name as if it ended with '/'.
     */
    int compareTo(@NotNull byte[] name, boolean tree) {
      final int length = nameEnd - nameStart;
      for (int i = 0; i < Math.min(length, name.length); i++) {
        final int cmp = (content[nameStart + i] & 0xff) - (name[i] & 0xff);
        if (cmp != 0) {
          return cmp;
        }
      }
      // Past the shared part, the longer name's next byte is compared; a name that ended counts as
      // '/' for a tree and 0 otherwise. So tree "foo" ('/') sorts after file "foo.c" ('.'), and
      // file "foo" (0) before tree "foo".
      final int next = length > name.length ? content[nameStart + name.length] & 0xff : isTree() ? '/' : 0;
      final int otherNext = name.length > length ? name[length] & 0xff : tree ? '/' : 0;
      return next - otherNext;
    }
  }
}
