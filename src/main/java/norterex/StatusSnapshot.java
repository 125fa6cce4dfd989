/*
 * Runs one status scan over the current root and keeps results only for a given set of paths.
 * collect checks that the root covers each path, fills fresh sets and maps through a
 * StatusCollector2, and wraps the results; the getters then look up by path.
 */
package norterex;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatusSnapshot {

  public static StatusSnapshot collect(StatusScanner2 repo, Set<FilePathSpec> paths) {
    final ScanRoot root = repo.getCurrentRoot();
    for (FilePathSpec path : paths) {
      // Each requested path must be covered for both flag values of covers; one failing path
      // aborts before any scan.
      Preconditions.check(root.covers(path, false) && root.covers(path, true));
    }

    // Copied so the collector does not hold the caller's set.
    Set<FilePathSpec> wantedPaths = new HashSet<>(paths);
    Set<FilePathSpec> foundPaths = new HashSet<>();
    Map<FilePathSpec, StatusChange> entries = new HashMap<>();
    Map<FilePathSpec, StatusNote> ignoredEntries = new HashMap<>();
    LineListener listener = LineListener.NONE;
    DefaultEventListener reporter = new StatusCollector2(listener, wantedPaths, foundPaths, entries, ignoredEntries);
    repo.scan(root, reporter);
    // Paths with no event are left out of the found set, and their getters return null.
    return new StatusSnapshot(foundPaths, entries, ignoredEntries);
  }

  private final Set<FilePathSpec> paths;
  private final Map<FilePathSpec, StatusChange> entries;
  private final Map<FilePathSpec, StatusNote> ignoredEntries;

  private StatusSnapshot(Set<FilePathSpec> paths, Map<FilePathSpec, StatusChange> entries,
                         Map<FilePathSpec, StatusNote> ignoredEntries) {
    this.paths = paths;
    this.entries = entries;
    this.ignoredEntries = ignoredEntries;
  }

  public Set<FilePathSpec> getPaths() {
    return Collections.unmodifiableSet(paths);
  }

  /**
   * Null when the path had no change event.
   */
  public StatusChange getEntry(FilePathSpec key) {
    return entries.get(key);
  }

  public StatusNote getIgnoredEntry(FilePathSpec key) {
    return ignoredEntries.get(key);
  }

}
