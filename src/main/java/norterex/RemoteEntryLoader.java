package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the pull requests fetched into the repository: the refs of {@link PullRequestSync#NAMESPACE}.
 */
final class RemoteEntryLoader {
  private RemoteEntryLoader() {
  }

  /**
   * @return each fetched pull request by its local ref
   */
  @NotNull
  static Map<Ref2, CachedEntry> loadEntries(@NotNull ObjectIndex index, @NotNull Repository3 repository) {
    final Map<Ref2, CachedEntry> entries = new LinkedHashMap<>();
    for (Ref2 ref : index.getRefs()) {
      final CachedEntry entry = entryOf(ref, index);
      if (entry != null) {
        entries.put(ref, entry);
      }
    }
    return entries;
  }

  /**
   * @return the fetched pull request whose local ref it is, null for another ref
   */
  @Nullable
  static CachedEntry entryOf(@NotNull Ref2 ref, @NotNull ObjectIndex index) {
    final String name = ref.getFullName();
    return name.startsWith(PullRequestSync.NAMESPACE) && name.substring(PullRequestSync.NAMESPACE.length()).matches("\\d+")
           ? new CachedEntry(Long.parseLong(name.substring(PullRequestSync.NAMESPACE.length())), index.objectFor(ref), ref) : null;
  }
}
