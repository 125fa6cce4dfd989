package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What My History lists of a repository: its local branches with the commits they point to.
 */
final class HistoryState {
  @NotNull private final Map<Ref2, ObjectKey> branches;

  /**
   * @return the state of the refs, the previous one while the local branches have not moved
   */
  @NotNull
  static HistoryState update(@NotNull ObjectIndex index, @Nullable HistoryState previous) {
    final Map<Ref2, ObjectKey> branches = new LinkedHashMap<>();
    for (Ref2 ref : index.getBranches()) {
      if (ref.isBranch()) {
        branches.put(ref, index.objectFor(ref));
      }
    }
    return previous != null && previous.branches.equals(branches) ? previous : new HistoryState(branches);
  }

  private HistoryState(@NotNull Map<Ref2, ObjectKey> branches) {
    this.branches = Collections.unmodifiableMap(branches);
  }
}
