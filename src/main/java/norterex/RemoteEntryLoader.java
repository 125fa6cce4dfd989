package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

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
      final String name = ref.getFullName();
      if (name.startsWith(PullRequestSync.NAMESPACE) && name.substring(PullRequestSync.NAMESPACE.length()).matches("\\d+")) {
        entries.put(ref, new CachedEntry(Long.parseLong(name.substring(PullRequestSync.NAMESPACE.length())), index.objectFor(ref), ref));
      }
    }
    return entries;
  }
}
