/*
 * Reads a work-tree file's bytes from under the root and asks the attribute function for the
 * path's data. When the second value of that data names a filter, the content goes through the
 * session's clean step; otherwise the bytes come back unchanged. create builds the
 * TraversalSession around a fresh ScanLock that is initialized first.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads work-tree files as git adds them: through the clean filter their attributes name.
 */
final class ScanWalker {

  /**
   * Maps a path to its ConfigData, whose second element read takes as the filter name.
   */
  interface AttributeFunction {
    @NotNull
    ConfigData apply(@NotNull FilePathSpec path) throws IOException, RepoException;
  }

  @NotNull
  private final Path root;
  @NotNull
  private final AttributeFunction attributes;
  @NotNull
  private final TraversalSession session;

  private ScanWalker(@NotNull Path root, @NotNull AttributeFunction attributes, @NotNull TraversalSession session) {
    this.root = root;
    this.attributes = attributes;
    this.session = session;
  }

  @NotNull
  static ScanWalker create(@NotNull Path root, @NotNull AttributeFunction attributes, long entriesCount, @NotNull Path workingDir,
                           @NotNull Config2 config, @Nullable ProcessCommand lfsCache, boolean fastRefresh) {
    final ScanLock lock = new ScanLock();
    // ScanLock.beginScan fails its state check unless init has run, so the lock is initialized
    // before the session receives it.
    lock.init();
    return new ScanWalker(root, attributes, new TraversalSession(workingDir, config, lfsCache, fastRefresh, lock));
  }

  @NotNull
  byte[] read(@NotNull FilePathSpec path) throws IOException, RepoException {
    // The whole file is read into memory before any filtering.
    final byte[] content = Files.readAllBytes(FilePathSpec.resolve(root, path));
    // A null second value means no filter, and the raw bytes are returned.
    final String filter = (String)attributes.apply(path).second;
    return filter != null ? session.clean(filter, path, content) : content;
  }
}
