/*
 * The class has two independent uses. In stack use, load pushes a tree; next, getMode, getName and
 * getObjectId read the top tree's current entry; and release pops it. In walk use, add queues
 * trees as pending, and flush moves up to batchSize of them into the batch. Then hasBatch, nextId
 * and the current-entry readers step through the batch frame by frame, building each path from the
 * prefix the frame was queued with.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the entries ("mode name\0id") of tree objects: either a stack of trees, each loaded to look up a path segment
 * and released afterwards, or a breadth-first walk that reads the trees added while visiting a batch in the next one.
 */
final class TreeQueue {

  private final int batchSize;
  private final Deque<Frame> stack = new ArrayDeque<>();
  private final List<Frame> batch = new ArrayList<>();
  private final Deque<Frame> pending = new ArrayDeque<>();
  /**
   * Index of the first batch frame that may still have entries; hasBatch moves it past frames that
   * are exhausted.
   */
  private int batchIndex;
  /**
   * The frame whose entry nextId read last. It is null after flush, so trees added at that point
   * lie at the root.
   */
  private Frame current;

  TreeQueue(int batchSize) {
    this.batchSize = batchSize;
  }

  void load(@NotNull TreeObject tree) {
    stack.push(new Frame(tree.getContent(), new byte[0]));
  }

  boolean next() {
    return stack.element().next();
  }

  @NotNull
  FileMode2 getMode() {
    return stack.element().mode();
  }

  @NotNull
  String getName() {
    final Frame frame = stack.element();
    return new String(frame.content, frame.nameStart, frame.nameEnd - frame.nameStart, StandardCharsets.UTF_8);
  }

  @NotNull
  ObjectKey getObjectId() {
    return stack.element().id();
  }

  void release() {
    stack.pop();
  }

  /**
   * Queues a tree for the next batch; it lies at the path of the entry just visited (or at the root).
   */
  void add(@NotNull ObjectData tree) {
    // Called after nextId on a tree entry, the new frame gets that entry's path plus "/" as its
    // prefix.
    pending.add(new Frame(((TreeObject)tree).getContent(), current != null ? current.childPrefix() : new byte[0]));
  }

  boolean isEmpty() {
    return pending.isEmpty() && !hasBatch();
  }

  boolean hasBatch() {
    while (batchIndex < batch.size()) {
      if (batch.get(batchIndex).hasNext()) {
        return true;
      }
      batchIndex++;
    }
    return false;
  }

  @NotNull
  ObjectKey nextId() {
    // The hasBatch call inside checkState also advances batchIndex to a frame with entries, so it
    // must run before the get.
    Preconditions.checkState(hasBatch());
    current = batch.get(batchIndex);
    current.next();
    return current.id();
  }

  @NotNull
  FilePathSpec pathFor(@NotNull PathFactory pathFactory) {
    final byte[] path = current.path();
    return pathFactory.create(path, path.length);
  }

  boolean isTree() {
    return current.mode() == FileMode2.TREE;
  }

  @NotNull
  FileMode2 currentMode() {
    return current.mode();
  }

  /**
   * Starts the next batch with the trees queued meanwhile.
   */
  void flush() {
    // Frames still left in the old batch are dropped, so flush is called once hasBatch is false.
    batch.clear();
    batchIndex = 0;
    current = null;
    while (!pending.isEmpty() && batch.size() < batchSize) {
      batch.add(pending.remove());
    }
  }

  private static final class Frame {
    @NotNull
    final byte[] content;
    @NotNull
    final byte[] prefix;
    int position;
    int modeBits;
    int nameStart;
    int nameEnd;

    Frame(@NotNull byte[] content, @NotNull byte[] prefix) {
      this.content = content;
      this.prefix = prefix;
    }

    boolean hasNext() {
      return position < content.length;
    }

    boolean next() {
      if (!hasNext()) {
        return false;
      }
      int bits = 0;
      int index = position;
      // Mode digits are octal: "100644" gives 0100644, which is 33188 in decimal.
      while (content[index] != ' ') {
        bits = bits << 3 | content[index++] - '0';
      }
      nameStart = index + 1;
      nameEnd = nameStart;
      while (content[nameEnd] != 0) {
        nameEnd++;
      }
      modeBits = bits;
      // Skips the NUL byte and the 20-byte id that follow the name.
      position = nameEnd + 21;
      return true;
    }

    @NotNull
    FileMode2 mode() {
      return FileMode2.of(FileMode.fromBits(modeBits));
    }

    @NotNull
    ObjectKey id() {
      final byte[] raw = new byte[20];
      System.arraycopy(content, nameEnd + 1, raw, 0, 20);
      return ObjectKeyFactory.fromBytes(raw);
    }

    @NotNull
    byte[] path() {
      final byte[] path = new byte[prefix.length + nameEnd - nameStart];
      System.arraycopy(prefix, 0, path, 0, prefix.length);
      System.arraycopy(content, nameStart, path, prefix.length, nameEnd - nameStart);
      return path;
    }

    @NotNull
    byte[] childPrefix() {
      // With prefix "src/" and name "main", this gives "src/main/", the prefix for the tree's own
      // entries.
      final byte[] path = path();
      final byte[] childPrefix = new byte[path.length + 1];
      System.arraycopy(path, 0, childPrefix, 0, path.length);
      childPrefix[path.length] = '/';
      return childPrefix;
    }
  }
}
