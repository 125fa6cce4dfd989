/*
 * A fixed tree node labelled "<More>" that can't be selected, isn't expanded, returns no children
 * and accepts no output.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MoreEntry implements TreeNode2
{
  @Override
  public boolean isSelectable() {
    return false;
  }

  @Override
  public boolean isExpanded() {
    return false;
  }

  @Override
  @Nullable
  public NodeChildren getChildren() {
    return null;
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  @NotNull
  @Override
  public String getLabel() {
    return "<More>";
  }

  @NotNull
  @Override
  public String getSortKey() {
    // U+FFFF is the highest char value, so under String ordering this key sorts after every key
    // that doesn't start with it.
    return "\uFFFF" + getLabel();
  }

  @Override
  public boolean accepts(@NotNull final Output output) {
    return false;
  }
}
