package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An object a {@link CommitWalker} visits: a tree, or an entry of one with its name and mode.
 */
final class TreeEntry {
  @NotNull private final ObjectKey key;
  @NotNull private final String name;
  @NotNull private final FileMode2 mode;

  TreeEntry(@NotNull ObjectKey key, @NotNull String name, @NotNull FileMode2 mode) {
    this.key = key;
    this.name = name;
    this.mode = mode;
  }

  @NotNull
  ObjectKey getKey() {
    return key;
  }

  @NotNull
  String getName() {
    return name;
  }

  @NotNull
  FileMode2 getMode() {
    return mode;
  }
}
