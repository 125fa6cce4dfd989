package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a row draws its cells: the colours, the row's SWT state ({@code SWT.SELECTED}), the signs for ahead and behind a
 * count slot shows without counts, and the fragment a gap or a row's first cell draws.
 */
public final class CellStyle {
  @NotNull final ColorTheme theme;
  final int state;
  @NotNull final String label;
  @Nullable final CellFragment fragment;

  public CellStyle(@NotNull ColorTheme theme, int state, @NotNull String label, @Nullable CellFragment fragment) {
    this.theme = theme;
    this.state = state;
    this.label = label;
    this.fragment = fragment;
  }
}
