package norterex;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The refs of a graph as entries with the commits they point to.
 */
final class RefUtil {
  private RefUtil() {
  }

  /**
   * @return the commits the refs point to, an annotated tag's by its commit
   */
  @NotNull
  static Set<ObjectKey> getCommits(@NotNull Collection<RefEntry> refs) {
    final Set<ObjectKey> commits = new LinkedHashSet<>();
    for (RefEntry ref : refs) {
      commits.add(getCommit(ref));
    }
    return commits;
  }

  @NotNull
  static ObjectKey getCommit(@NotNull RefEntry ref) {
    return ref.getPeeledId() != null ? ref.getPeeledId() : ref.getObjectId();
  }

  /**
   * @return the ref with the commit it points to in the repository, null if it points to none
   */
  @Nullable
  static RefEntry getEntry(@NotNull Repository4 repository, @Nullable Ref2 ref) {
    final ObjectKey commit = ref != null ? repository.lookupObject(ref) : null;
    return commit != null ? new RefEntry(ref.getFullName(), false, false, commit, null, null) : null;
  }
}
