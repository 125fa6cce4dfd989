/*
 * A button's icon choices, each pairing the symbol drawn on the button with its text label.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public enum ButtonIcon {
  remove("\u2715", "Remove");

  @NotNull
  final String symbol;
  @NotNull
  final String label;

  ButtonIcon(@NotNull String symbol, @NotNull String label) {
    this.symbol = symbol;
    this.label = label;
  }
}
