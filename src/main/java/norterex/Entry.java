package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of My History: a branch or a stash, by its ref; its key is the node of the commit it points to.
 */
public interface Entry extends Selectable {
  @NotNull
  Ref2 getRef();

  /**
   * @return whether the ref's row shows a badge: a stash's does
   */
  static boolean hasBadge(@NotNull EntryRef ref) {
    return ref.getRef().getFullName().equals("refs/stash");
  }
}
