package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The fetched pull requests of a repository, by their local merge commits.
 */
final class Indexes {

  private Indexes() {
  }

  @NotNull
  static Map<ObjectKey, CachedEntry> load(@NotNull ObjectIndex index, @NotNull Repository3 repository) {
    final Map<ObjectKey, CachedEntry> pullRequests = new HashMap<>();
    for (CachedEntry entry : RemoteEntryLoader.loadEntries(index, repository).values()) {
      pullRequests.put(entry.getObjectKey(), entry);
    }
    return pullRequests;
  }
}
