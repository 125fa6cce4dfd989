package norterex;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the commit panels in step with the log: the selected commit's details and changed files, and the diff of the file
 * chosen among them (DiffContentBuilder), each read in the background.
 */
final class PanelSyncer {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.std.panels");

  @NotNull private final FilesPanel files;
  @NotNull private final StatusPanel status;
  @NotNull private final WorkTreePanel details;
  @NotNull private final com.syntevo.norterex.AppContext appContext;
  @NotNull private final RuntimeContext runtime;
  /**
   * Each read takes the next number; its result shows only if no later request came. Dispose bumps
   * both, so results still pending are dropped.
   */
  private final AtomicInteger commitRequests = new AtomicInteger();
  private final AtomicInteger fileRequests = new AtomicInteger();
  @Nullable private CommitRef shownCommit;
  @Nullable private FilePathSpec shownPath;
  @Nullable private FilePathSpec shownOldPath;
  @Nullable private ObjectKey selected;

  PanelSyncer(@NotNull FilesPanel files, @NotNull StatusPanel status, @NotNull WorkTreePanel details, @NotNull com.syntevo.norterex.AppContext appContext,
              @NotNull RuntimeContext runtime) {
    this.files = files;
    this.status = status;
    this.details = details;
    this.appContext = appContext;
    this.runtime = runtime;
  }

  /**
   * Shows the details and the changed files of the one selected commit; nothing for none or several. The commit shown
   * stays as it is, with the diff chosen.
   */
  void update(@NotNull List<GraphCommit> commits, @Nullable GraphLayout layout, @Nullable RepoState state) {
    final ObjectKey selected = commits.size() == 1 ? commits.get(0).getId() : null;
    // Selecting the shown commit again does nothing; none or several selected never counts as the
    // same, as the id is then null.
    if (selected != null && selected.equals(this.selected)) {
      return;
    }
    this.selected = selected;
    // Until a file of the new commit is shown, refresh has nothing to repeat.
    shownCommit = null;
    shownPath = null;
    final int request = commitRequests.incrementAndGet();
    // Drops a diff of the previous commit that is still being read.
    fileRequests.incrementAndGet();
    if (commits.size() != 1) {
      details.showCommit(null);
      status.setFiles(null, Map.of());
      files.clear();
      return;
    }
    final ObjectKey id = commits.get(0).getId();
    final Repository repository = runtime.getEnvironment().getIndexSupport();
    appContext.getScheduler().execute(() -> {
      try {
        final Repository3 repo = repository.getRepository();
        final CommitData commit = repo.loadObject(id, CommitMessageParser.PARSER);
        // Only the first parent is compared; a root commit has none and is compared with the empty
        // tree.
        final ObjectKey parent = commit.getParents().isEmpty() ? null : commit.getParents().get(0);
        final Map<FilePathSpec, String> changed = changedFiles(repo, parent != null ? repo.getObject(parent).getTreeId() : null, commit.getTreeId());
        ThreadChecker.runInUi(() -> {
          if (request == commitRequests.get()) {
            details.showCommit(CommitInfo.of(repository.getPath(), commit));
            status.setFiles(new CommitRef(id, parent), changed);
            files.clear();
          }
        }, status.getControl());
      }
      catch (RepoException | IOException e) {
        // On failure the error is only logged, and the panels aren't updated.
        LOG.error("Reading commit " + id + " failed", e);
      }
    });
  }

  /**
   * Shows the diff of the commit's file against the commit's first parent (its old path there if renamed), scrolled to
   * the line if one is given; runs {@code shown} when it shows.
   */
  void show(@NotNull CommitRef commit, @NotNull FilePathSpec path, @Nullable FilePathSpec oldPath, @Nullable Integer line, @Nullable Runnable shown) {
    // Kept before the read, so refresh can repeat this request.
    shownCommit = commit;
    shownPath = path;
    shownOldPath = oldPath;
    final int request = fileRequests.incrementAndGet();
    final Repository repository = runtime.getEnvironment().getIndexSupport();
    final ProcessContext processContext = runtime.getUiContext();
    files.setBusy(true);
    appContext.getScheduler().execute(() -> {
      try {
        // Without an old path the file is looked up under the same path in the parent.
        final String diff = diff(repository, commit, path, oldPath != null ? oldPath : path, processContext);
        ThreadChecker.runInUi(() -> {
          if (request == fileRequests.get()) {
            files.showDiff(path, diff, line);
            if (shown != null) {
              shown.run();
            }
          }
        }, files.getControl());
      }
      catch (RepoException | IOException | ProcessException e) {
        LOG.error("Comparing " + path + " failed", e);
      }
    });
  }

  /**
   * Shows the diff shown again, as the repository has it now.
   */
  void refresh() {
    if (shownCommit != null && shownPath != null) {
      // The refresh doesn't scroll and runs no callback.
      show(shownCommit, shownPath, shownOldPath, null, null);
    }
  }

  void dispose() {
    commitRequests.incrementAndGet();
    fileRequests.incrementAndGet();
  }

  /**
   * @return the files that differ between the trees, by path, with their kind of change
   */
  @NotNull
  static Map<FilePathSpec, String> changedFiles(@NotNull Repository3 repository, @Nullable ObjectKey oldTree, @NotNull ObjectKey newTree)
    throws RepoException, IOException {
    final Map<FilePathSpec, String> changed = new LinkedHashMap<>();
    try (ObjectReader reader = Repository3.getObjectReader(repository); TreeWalk walk = new TreeWalk(reader)) {
      walk.setRecursive(true);
      if (oldTree != null) {
        walk.addTree(ObjectId.fromString(oldTree.getName()));
      }
      else {
        // A root commit: every file shows as added.
        walk.addTree(new EmptyTreeIterator());
      }
      walk.addTree(ObjectId.fromString(newTree.getName()));
      for (DiffEntry entry : DiffEntry.scan(walk)) {
        final boolean deleted = entry.getChangeType() == DiffEntry.ChangeType.DELETE;
        // A deleted file is keyed by its old path; the value is the first letter of the change
        // type, for example "A", "M" or "D".
        changed.put(FilePathSpec.parse(deleted ? entry.getOldPath() : entry.getNewPath()), entry.getChangeType().name().substring(0, 1));
      }
    }
    return changed;
  }

  /**
   * @return the line of the submodule's commit as git shows it, with its sign; empty if the commit has no such submodule
   */
  @NotNull
  private static String submoduleCommit(@NotNull Repository3 repository, @Nullable ObjectKey commit, @NotNull FilePathSpec path, @NotNull String sign)
    throws RepoException, IOException {
    if (commit == null) {
      return "";
    }
    try (ObjectReader reader = Repository3.getObjectReader(repository);
         TreeWalk walk = TreeWalk.forPath(reader, path.getPath(), ObjectId.fromString(repository.getObject(commit).getTreeId().getName()))) {
      // Only a gitlink gives a line, such as "+Subproject commit " and the id; a missing path or
      // an ordinary file gives "".
      return walk != null && walk.getFileMode(0) == FileMode.GITLINK ? sign + "Subproject commit " + walk.getObjectId(0).getName() + "\n" : "";
    }
  }

  /**
   * @return the hunks in which the file differs from the parent's, git's unified form without context lines
   */
  @NotNull
  private String diff(@NotNull Repository repository, @NotNull CommitRef commit, @NotNull FilePathSpec path, @NotNull FilePathSpec oldPath,
                      @NotNull ProcessContext processContext) throws RepoException, IOException, ProcessException {
    final TreeLookup lookup = new TreeLookup(repository.getRepository());
    final TreeRef ref = TreeRef.ofCommit(commit.commit());
    // For a submodule, the diff is the parent's commit line ("-") followed by this commit's ("+").
    if (lookup.getFileMode(path, ref) == FileMode2.GITLINK) {
      return submoduleCommit(repository.getRepository(), commit.parent(), oldPath, "-") + submoduleCommit(repository.getRepository(), commit.commit(), path, "+");
    }
    final FileDiff fileDiff = new FileDiff(commit.parent() != null ? lookup.getContent(oldPath, TreeRef.ofCommit(commit.parent())) : null,
                                           lookup.getContent(path, ref), false, false, false, false, ref, lookup);
    final ContentCache cache = files.getCache();
    final GitDiffedContent content;
    // The builder writes into the panel's shared cache and the result is read back from it, so
    // both happen under the cache's lock.
    synchronized (cache) {
      final DiffContentBuilder builder = new DiffContentBuilder(List.of(ContentPath.of(path)), new DiffContentSettings(1 << 20), cache, new EncoderSet());
      builder.computeDiff(fileDiff, new RepoPathPair(GitDirectory.of(repository.getPath()), path), new DiffSettings(), null, LineListener.NONE,
                          new OperationContext(repository), new CommandContext(repository.getPath(), processContext), true);
      content = (GitDiffedContent)cache.get(ContentPath.of(path));
    }
    final GitDiffResult result = (GitDiffResult)content.getDiffResult();
    final List<String> left = result.leftLines.getLines();
    final List<String> right = result.rightLines.getLines();
    final StringBuilder text = new StringBuilder();
    for (Hunk hunk : content.getHunks()) {
      // Hunk begins are 0-based indexes into the lines below; range turns them into git's header
      // numbers.
      text.append("@@ -").append(range(hunk.beginA(), hunk.totalA())).append(" +").append(range(hunk.beginB(), hunk.totalB())).append(" @@\n");
      for (int i = hunk.beginA(); i < hunk.beginA() + hunk.totalA(); i++) {
        // The line's own break is stripped, so each output line ends in exactly one "\n".
        text.append('-').append(Strings.strip(left.get(i), "\r\n", false, true)).append('\n');
      }
      for (int i = hunk.beginB(); i < hunk.beginB() + hunk.totalB(); i++) {
        text.append('+').append(Strings.strip(right.get(i), "\r\n", false, true)).append('\n');
      }
    }
    return text.toString();
  }

  /**
   * @return a hunk's lines on one side as git's header gives them: an empty side names the line before it, one line
   * has no count
   */
  @NotNull
  private static String range(int begin, int total) {
    // For example, begin 4 with total 3 gives "5,3"; with total 1, "5"; with total 0, "4,0".
    return (total == 0 ? begin : begin + 1) + (total == 1 ? "" : "," + total);
  }
}
