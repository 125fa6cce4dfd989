/*
 * Collects the name, mode and id of each entry and serializes them, sorted, into the byte form of
 * a git tree.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the content of a tree object from its entries.
 */
final class TreeBuilder {

  /**
   * Each element holds the name bytes, the mode and the id, in that order.
   */
  private final List<Object[]> entries = new ArrayList<>();

  void add(@NotNull byte[] name, @NotNull FileMode2 mode, @NotNull ObjectKey id) {
    entries.add(new Object[]{name, mode, id});
  }

  /**
   * The entries sorted as git sorts them: by name, a tree's name as if it ended with '/'.
   */
  @NotNull
  byte[] build() {
    // Names are compared as unsigned bytes, with "/" appended to tree names. A tree "a" sorts as
    // "a/", so it comes after the file "a.txt", since "." is below "/".
    entries.sort((first, second) -> Arrays.compareUnsigned(sortKey(first), sortKey(second)));
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // One 20-byte buffer is reused for every id. Each entry is written as the raw mode, a space,
    // the name, a NUL byte, then the id.
    final byte[] raw = new byte[20];
    try {
      for (Object[] entry : entries) {
        FileMode2.toRaw((FileMode2)entry[1]).copyTo(out);
        out.write(' ');
        out.write((byte[])entry[0]);
        out.write(0);
        ((ObjectKey)entry[2]).copyTo(raw, 0);
        out.write(raw);
      }
    }
    catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return out.toByteArray();
  }

  @NotNull
  private static byte[] sortKey(@NotNull Object[] entry) {
    final byte[] name = (byte[])entry[0];
    if (entry[1] != FileMode2.TREE) {
      return name;
    }
    final byte[] key = Arrays.copyOf(name, name.length + 1);
    key[name.length] = '/';
    return key;
  }
}
