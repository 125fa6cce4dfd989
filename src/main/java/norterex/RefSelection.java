package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entries of a view as the graph nodes they select; the first is the current one.
 */
public final class RefSelection implements NodeSource, NodeState {
  @NotNull private final List<Entry> entries;

  public RefSelection(@NotNull List<Entry> entries) {
    this.entries = List.copyOf(entries);
  }

  @Nullable
  @Override
  public Selectable getCurrent() {
    return entries.isEmpty() ? null : entries.get(0);
  }

  @NotNull
  @Override
  public Set<Selectable> getSelection() {
    return new LinkedHashSet<>(entries);
  }
}
