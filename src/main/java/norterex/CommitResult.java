package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model's work-tree state: the files changed against the index or HEAD, the untracked directories and the changed
 * submodules, as the scans of the refreshed paths left them.
 */
final class CommitResult {
  @NotNull private final CommitSource source;
  @NotNull private final Map<FilePathSpec, StatusChange> files;
  @NotNull private final Set<FilePathSpec> untrackedDirectories;
  @NotNull private final Map<FilePathSpec, StatusNote> submodules;

  /**
   * @return the state of a work tree not scanned yet
   */
  @NotNull
  static CommitResult create(@NotNull CommitSource source, @Nullable ObjectKey head) {
    return new CommitResult(source, Map.of(), Set.of(), Map.of());
  }

  private CommitResult(@NotNull CommitSource source, @NotNull Map<FilePathSpec, StatusChange> files,
                       @NotNull Set<FilePathSpec> untrackedDirectories, @NotNull Map<FilePathSpec, StatusNote> submodules) {
    this.source = source;
    this.files = Collections.unmodifiableMap(files);
    this.untrackedDirectories = Collections.unmodifiableSet(untrackedDirectories);
    this.submodules = Collections.unmodifiableMap(submodules);
  }

  /**
   * @return this state with what a scan of the root's ranges found in place of what they held before
   */
  @NotNull
  CommitResult update(@NotNull ScanRoot scanned, @NotNull Map<FilePathSpec, StatusChange> files,
                      @NotNull Set<FilePathSpec> untrackedDirectories, @NotNull Map<FilePathSpec, StatusNote> submodules) {
    final Map<FilePathSpec, StatusChange> newFiles = new LinkedHashMap<>();
    this.files.forEach((path, change) -> {
      if (!scanned.contains(path, false)) {
        newFiles.put(path, change);
      }
    });
    newFiles.putAll(files);
    final Set<FilePathSpec> newDirectories = new LinkedHashSet<>();
    for (FilePathSpec path : this.untrackedDirectories) {
      if (!scanned.contains(path, false)) {
        newDirectories.add(path);
      }
    }
    newDirectories.addAll(untrackedDirectories);
    final Map<FilePathSpec, StatusNote> newSubmodules = new LinkedHashMap<>();
    this.submodules.forEach((path, note) -> {
      if (!scanned.contains(path, false)) {
        newSubmodules.put(path, note);
      }
    });
    newSubmodules.putAll(submodules);
    return new CommitResult(source, newFiles, newDirectories, newSubmodules);
  }

  @NotNull
  CommitSource getSource() {
    return source;
  }

  /**
   * @return the changed, untracked and missing files by their path
   */
  @NotNull
  Map<FilePathSpec, StatusChange> getFiles() {
    return files;
  }

  /**
   * @return the number of files, untracked directories and submodules that differ in the work tree
   */
  int getWorkingTreeChanges() {
    int count = untrackedDirectories.size() + submodules.size();
    for (StatusChange change : files.values()) {
      if (StatusMatcher.isWorkTreeChange(change)) {
        count++;
      }
    }
    return count;
  }

  boolean isIndexDirty() {
    return files.values().stream().anyMatch(StatusMatcher::isIndexChange);
  }
}
