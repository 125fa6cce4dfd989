/*
 * Holds the built-in backend's per-repository caches: an LRU map of parsed commit summaries capped
 * at MAX_CACHED_COMMITS, plus the pack and ref stores. run() clears the map and closes both
 * stores. Every method is synchronized, so run() never clears the map during a get or put.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the built-in backend keeps between reads: open pack files and parsed commits. Compacting lets them go.
 */
final class RepositoryMaintenance {

  private static final int MAX_CACHED_COMMITS = 4096;
  private static final Logger log = LoggerFactory.getLogger("norterex.core.repository");

  @NotNull
  private final RepositoryLocation layout;
  @NotNull
  private final ObjectStore packStore;
  @NotNull
  private final RefDirectory refStore;
  /**
   * Access order (true) moves each read or written entry to the end, so removeEldestEntry drops
   * the least recently used. For example, the 4097th distinct key evicts the one left untouched
   * longest.
   */
  private final Map<ObjectKey, CommitSummary> summaries = new LinkedHashMap<>(256, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<ObjectKey, CommitSummary> eldest) {
      return size() > MAX_CACHED_COMMITS;
    }
  };

  RepositoryMaintenance(@NotNull RepositoryLocation layout, @NotNull GitConfigFile config, @NotNull ObjectStore packStore, @NotNull RefDirectory refStore) {
    this.layout = layout;
    this.packStore = packStore;
    this.refStore = refStore;
  }

  @Nullable
  synchronized CommitSummary getCachedSummary(@NotNull ObjectKey id) {
    return summaries.get(id);
  }

  synchronized void cacheSummary(@NotNull ObjectKey id, @NotNull CommitSummary summary) {
    summaries.put(id, summary);
  }

  synchronized void run() {
    log.debug("Compacting " + layout.getGitDir() + ": " + summaries.size() + " cached commits");
    summaries.clear();
    packStore.close();
    refStore.close();
  }
}
