/*
 * Each repository gets its own WatchService and a loop on the given executor, both kept under the
 * repository's git directory, so start, stop, resume and isMonitoring all reach the same entry.
 * The loop turns raw watch events into pending changes under the Watch's lock, and resume, which
 * may run on another thread, takes them under the same lock. Calls go start, then resume; after
 * each delivery to the listener another resume is needed before the next one. Stop, or a second
 * start for the same git directory, closes the service, which ends its loop.
 */
package norterex;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Watches the git directory and the work tree of repositories with a {@link WatchService} of the file system. A change
 * of HEAD, a ref or the index is a commit change (the index a change of the work tree's root too); a change in the work
 * tree is a changed path. Monitoring starts paused: the changes are collected until {@link #resume} hands them over.
 * Once running, the first change goes to the listener and the monitor pauses again until the next resume.
 */
final class FileMonitor {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.std.model.monitor");

  @NotNull private final Listener listener;
  @NotNull private final Executor executor;
  @NotNull private final FileSystem fileSystem;
  /**
   * Keyed by the git directory path, so a linked work tree with its own git directory gets a watch
   * of its own.
   */
  private final Map<Path, Watch> watches = new ConcurrentHashMap<>();

  FileMonitor(@NotNull Listener listener, @NotNull Executor executor, @NotNull FileSystem fileSystem, @NotNull Preferences preferences) {
    this.listener = listener;
    this.executor = executor;
    this.fileSystem = fileSystem;
  }

  void start(@NotNull RepositoryLocation root) {
    final Watch watch;
    try {
      // A watch service reports only the directories registered with it, not their subdirectories,
      // so each directory of the refs and the work tree is registered separately below.
      watch = new Watch(root, fileSystem.newWatchService());
      watch.register(root.getGitDir());
      watch.registerTree(root.getCommonGitDir().resolve("refs"), null);
      // A linked work tree has its own git directory beside the common one; both are watched, the
      // common one only at its top level.
      if (!root.getCommonGitDir().equals(root.getGitDir())) {
        watch.register(root.getCommonGitDir());
      }
      if (root.getWorkTreeDir() != null) {
        watch.registerTree(root.getWorkTreeDir(), root.getGitDir());
      }
    }
    catch (IOException e) {
      // On failure nothing is put in the map, so isMonitoring stays false for this root.
      LOG.warn("Can't monitor " + root.getPath() + ": " + e.getMessage());
      return;
    }
    // Restarting the same repository replaces its watch; closing the old service makes its loop's
    // take throw ClosedWatchServiceException and end.
    final Watch previous = watches.put(root.getGitDir(), watch);
    if (previous != null) {
      previous.close();
    }
    // The loop blocks in take, so it holds one executor thread until the watch is closed.
    executor.execute(watch::run);
  }

  void stop(@NotNull RepositoryLocation root) {
    final Watch watch = watches.remove(root.getGitDir());
    if (watch != null) {
      watch.close();
    }
  }

  /**
   * @return the changes since the monitor paused; from now on the next change goes to the listener
   */
  @NotNull
  FileMonitorEvents resume(@NotNull RepositoryLocation root, @NotNull Set interestTags) {
    final Watch watch = watches.get(root.getGitDir());
    // An unwatched repository reports no changes.
    return watch != null ? watch.resume() : new FileMonitorEvents(false, Set.of(), Set.of());
  }

  boolean isMonitoring(@NotNull Collection<RepositoryLocation> roots) {
    // True for an empty collection.
    return roots.stream().allMatch(root -> watches.containsKey(root.getGitDir()));
  }

  interface Listener {
    void changed(boolean commits, @NotNull Set<PathSpec> paths, long requestedAt);
  }

  private final class Watch {
    @NotNull private final RepositoryLocation root;
    @NotNull private final WatchService service;
    /**
     * Starts paused, so changes before the first resume are only collected.
     */
    private boolean paused = true;
    private boolean commitChanges;
    private final Set<FilePathSpec> files = new LinkedHashSet<>();
    private final Set<FilePathSpec> directories = new LinkedHashSet<>();
    /**
     * Time of the first change since the last take, handed to the listener as requestedAt.
     */
    private long firstChange;

    private Watch(@NotNull RepositoryLocation root, @NotNull WatchService service) {
      this.root = root;
      this.service = service;
    }

    void register(@NotNull Path directory) throws IOException {
      directory.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
    }

    // Registers the directory and those below it, the excluded one (the git directory in the work tree) left out.
    void registerTree(@NotNull Path directory, @Nullable Path excluded) throws IOException {
      if (!Files.isDirectory(directory)) {
        return;
      }
      // Errors during the walk arrive wrapped in UncheckedIOException; the catch below unwraps
      // them so callers see a plain IOException.
      try (Stream<Path> tree = Files.walk(directory)) {
        // Files.walk includes the start directory, so it is registered too; the excluded directory
        // and all below it are skipped, e.g. /w/.git/refs when the git directory is /w/.git.
        for (Path path : (Iterable<Path>)tree.filter(path -> Files.isDirectory(path) && (excluded == null || !path.startsWith(excluded)))::iterator) {
          register(path);
        }
      }
      catch (UncheckedIOException e) {
        // a file git removed while the tree was read (a lock file)
        throw e.getCause();
      }
    }

    void run() {
      try {
        while (true) {
          final WatchKey key = service.take();
          final Path directory = (Path)key.watchable();
          for (WatchEvent<?> event : key.pollEvents()) {
            // An OVERFLOW event means events were lost, so it becomes a null path that marks
            // everything changed; the context of other events is a name relative to the key's
            // directory.
            handle(event.kind() == OVERFLOW ? null : directory.resolve((Path)event.context()), event.kind() == ENTRY_CREATE);
          }
          // Without the reset the key is never queued again and this directory reports no further
          // events.
          key.reset();
          // Runs once per key, after all its events are recorded, so a burst in one directory
          // gives one delivery.
          fireIfRunning();
        }
      }
      catch (ClosedWatchServiceException | InterruptedException e) {
        // stopped
      }
    }

    private void handle(@Nullable Path path, boolean created) {
      final Path workTree = root.getWorkTreeDir();
      // Paths under the git directory count as git changes even when it lies inside the work tree,
      // e.g. /w/.git/HEAD with work tree /w.
      final boolean inWorkTree = path != null && workTree != null && path.startsWith(workTree) && !path.startsWith(root.getGitDir());
      // A new directory must be registered itself, as the service does not follow it; inside the
      // work tree the git directory is again skipped.
      if (created && path != null && Files.isDirectory(path)) {
        try {
          registerTree(path, inWorkTree ? root.getGitDir() : null);
        }
        catch (IOException e) {
          LOG.debug("Can't monitor " + path + ": " + e.getMessage());
        }
      }
      synchronized (this) {
        // Nothing pending means this is the first change since the last take.
        if (files.isEmpty() && directories.isEmpty() && !commitChanges) {
          firstChange = System.currentTimeMillis();
        }
        if (path == null) {
          commitChanges = true;
          // With events lost, both the commits and the whole work tree may have changed.
          directories.add(FilePathSpec.ROOT);
        }
        else if (inWorkTree) {
          // Example: work tree /w and path /w/src/A.java give src/A.java, with backslashes turned
          // into slashes; a deleted directory is no longer a directory and is recorded among the
          // files.
          final FilePathSpec spec = FilePathSpec.parse(workTree.relativize(path).toString().replace('\\', '/'));
          (Files.isDirectory(path) ? directories : files).add(spec);
        }
        else if (!path.getFileName().toString().endsWith(".lock")) {
          commitChanges = true;
          // A change of the index may alter the status of any work tree file, so the root is
          // marked.
          if (path.getFileName().toString().equals("index")) {
            directories.add(FilePathSpec.ROOT);
          }
        }
      }
    }

    private void fireIfRunning() {
      final FileMonitorEvents events;
      final long requestedAt;
      synchronized (this) {
        // Nothing is sent while paused or with nothing pending; changes keep piling up until
        // resume.
        if (paused || !commitChanges && files.isEmpty() && directories.isEmpty()) {
          return;
        }
        // Pausing before the call allows at most one delivery per resume.
        paused = true;
        requestedAt = firstChange;
        events = take();
      }
      final Set<PathSpec> paths = events.getPaths(true, true);
      // The listener runs outside the lock, so resume and handle are not held up while it runs.
      listener.changed(events.hasCommitChanges(), paths, requestedAt);
    }

    /**
     * Does not send anything itself: what was collected is returned here, and only later changes
     * go to the listener.
     */
    synchronized FileMonitorEvents resume() {
      paused = false;
      return take();
    }

    private FileMonitorEvents take() {
      // Copies, because the sets are cleared right after and refilled by later events.
      final FileMonitorEvents events = new FileMonitorEvents(commitChanges, new LinkedHashSet<>(files), new LinkedHashSet<>(directories));
      commitChanges = false;
      files.clear();
      directories.clear();
      return events;
    }

    void close() {
      try {
        // Closing makes a blocked take in run throw ClosedWatchServiceException, which ends the
        // loop.
        service.close();
      }
      catch (IOException e) {
        LOG.debug("Closing the monitor of " + root.getPath() + ": " + e.getMessage());
      }
    }
  }
}
