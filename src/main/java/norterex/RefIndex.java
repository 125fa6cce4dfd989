package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The refs a graph was built from, each with the commit it points to.
 */
final class RefIndex {
  private final Map<Ref2, ObjectKey> commits = new LinkedHashMap<>();

  RefIndex(@NotNull Set<RefEntry> refs) {
    for (RefEntry ref : refs) {
      commits.put(ref.getRef(), RefUtil.getCommit(ref));
    }
  }

  /**
   * @return the commits the refs point to
   */
  @NotNull
  Set<ObjectKey> getKeys() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(commits.values()));
  }

  @Nullable
  ObjectKey get(@Nullable Ref2 ref) {
    return ref != null ? commits.get(ref) : null;
  }
}
