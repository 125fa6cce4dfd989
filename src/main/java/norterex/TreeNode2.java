package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a tree of the repository view, as the tree shows, sorts and expands it.
 */
public interface TreeNode2 {

  boolean isSelectable();

  boolean isExpanded();

  @Nullable
  NodeChildren getChildren();

  boolean isLeaf();

  @NotNull
  String getLabel();

  @NotNull
  String getSortKey();

  boolean accepts(@NotNull Output output);

  /**
   * @return whether the node is shown as it is; a cell labels a hidden one with "~ "
   */
  default boolean isVisible() {
    return true;
  }

  default boolean isEnabled() {
    return true;
  }

  /**
   * Writes the node into the table cell itself.
   *
   * @return false to leave the cell to the caller
   */
  default boolean draw(@NotNull TableCell cell) {
    return false;
  }
}
