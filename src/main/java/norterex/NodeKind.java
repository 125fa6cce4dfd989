/*
 * The three kinds of index nodes, chosen from a file mode.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What an index node stands for.
 */
public enum NodeKind {
  file,
  submodule,
  directory;

  @NotNull
  public static NodeKind of(@NotNull FileMode2 mode) {
    // A gitlink is a submodule and a tree a directory; every other mode counts as a file.
    if (mode == FileMode2.GITLINK) {
      return submodule;
    }
    return mode == FileMode2.TREE ? directory : file;
  }
}
