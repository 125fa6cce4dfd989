/*
 * Listener that records events only for paths in the wanted set: each hit is added to found,
 * change events go into entries and status notes into others, all keyed by path. The sets and maps
 * belong to the caller, which reads them after the scan. A later event for the same path
 * overwrites the earlier one in its map.
 */
package norterex;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class StatusCollector2 extends DefaultEventListener {
  final Set<FilePathSpec> wanted;
  final Set<FilePathSpec> found;
  final Map<FilePathSpec, StatusChange> entries;
  final Map<FilePathSpec, StatusNote> others;

  StatusCollector2(LineListener listener, Set<FilePathSpec> wanted, Set<FilePathSpec> found,
                   Map<FilePathSpec, StatusChange> entries, Map<FilePathSpec, StatusNote> others) {
    super(listener);
    this.wanted = wanted;
    this.found = found;
    this.entries = entries;
    this.others = others;
  }

  @Override
  public void onRepositoryChanged(@NotNull StatusChange entry) {
    FilePathSpec path = entry.getPath();
    if (wanted.contains(path)) {
      found.add(path);
      entries.put(path, entry);
    }
  }

  @Override
  public void onStatusUpdated(@NotNull StatusNote note) {
    FilePathSpec path = note.getPath();
    if (wanted.contains(path)) {
      found.add(path);
      others.put(path, note);
    }
  }
}
