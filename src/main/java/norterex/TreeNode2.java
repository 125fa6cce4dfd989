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
}
