/*
 * A cursor over one tree's entries: resetTo starts at a tree, the getters describe the current
 * entry, and advance moves to the next one.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Iterates the entries of one tree.
 */
public interface NodeIterator {

  void resetTo(@NotNull ObjectKey treeId);

  String getPath();

  @Nullable
  ObjectKey getObjectId();

  FileMode2 getFileType();

  void advance();
}
