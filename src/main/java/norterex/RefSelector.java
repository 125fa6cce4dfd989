package norterex;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Refs whose commits a graph must hold beside those of its roots, and the context refs whose commits it shows with
 * some history around them.
 */
abstract class RefSelector {
  @NotNull final Set<RefEntry> refs;
  @NotNull private final Set<RefEntry> contextRefs;

  RefSelector(@NotNull Set<RefEntry> refs, @NotNull Set<RefEntry> contextRefs) {
    this.refs = Set.copyOf(refs);
    this.contextRefs = Set.copyOf(contextRefs);
  }

  /**
   * @return the selected refs as they are in the repository the graph is built from; those gone are left out
   */
  @NotNull
  Set<RefEntry> getRefs(@NotNull GraphBuildInfo info) {
    final Set<RefEntry> current = new LinkedHashSet<>();
    for (RefEntry ref : refs) {
      final RefEntry entry = RefUtil.getEntry(info.repository, ref.getRef());
      if (entry != null) {
        current.add(entry);
      }
    }
    return current;
  }

  @NotNull
  Set<RefEntry> getContextRefs() {
    return contextRefs;
  }

  boolean hasContextRefs() {
    return !contextRefs.isEmpty();
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && refs.equals(((RefSelector)obj).refs) && contextRefs.equals(((RefSelector)obj).contextRefs);
  }

  @Override
  public int hashCode() {
    return refs.hashCode();
  }
}
