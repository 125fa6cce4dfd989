package norterex;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The colours of drawn cells: each node's colour, the fill of the boxes and the text.
 */
public final class ColorTheme {
  @NotNull private final Color fill;
  @NotNull private final Color text;
  @NotNull private final Map<TreeNode2, Color> colors;

  public ColorTheme(@NotNull Color fill, @NotNull Color text, @NotNull Map<TreeNode2, Color> colors) {
    this.fill = fill;
    this.text = text;
    this.colors = colors;
  }

  /**
   * @return the node's colour, the same in every row and state; null for a node without colour
   */
  @Nullable
  public Color resolve(@NotNull CellGrid grid, @NotNull TreeNode2 key, int state) {
    return colors.get(key);
  }

  /**
   * @return the light colour of the node, mixed with the other node's if one is given
   */
  @Nullable
  public Color resolve(@NotNull TreeNode2 key, @Nullable TreeNode2 other) {
    final Color color = colors.get(key);
    final Color otherColor = other != null ? colors.get(other) : null;
    return color == null ? null : blend(otherColor != null ? blend(color, otherColor) : color, fill);
  }

  @NotNull
  public Color getFill() {
    return fill;
  }

  @NotNull
  public Color textColor() {
    return text;
  }

  @NotNull
  private static Color blend(@NotNull Color a, @NotNull Color b) {
    return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2);
  }
}
