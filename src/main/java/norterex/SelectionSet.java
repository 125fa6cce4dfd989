/*
 * Holds an unmodifiable list of the selected stash entries and gives the first one as the
 * selection.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stashes selected in the stashes mode.
 */
public final class SelectionSet {
  public static final SelectionSet EMPTY = new SelectionSet(List.of());

  @NotNull private final List<StashEntry> entries;

  public SelectionSet(@NotNull List<StashEntry> entries) {
    // List.copyOf takes an unmodifiable copy, so later changes to the caller's list do not show
    // here, and it throws on null elements.
    this.entries = List.copyOf(entries);
  }

  @Nullable
  public StashEntry getSelected() {
    // An empty set gives null; otherwise the first entry wins, whatever the size.
    return entries.isEmpty() ? null : entries.get(0);
  }
}
