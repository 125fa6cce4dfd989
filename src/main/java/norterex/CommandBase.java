package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command rewriting commits of the history of a {@link CommitSource}: the subclass says which commits change
 * how, and which commit the rewrite starts at.
 */
public abstract class CommandBase implements EditTask {

  private final String name;
  private final CommitSource commitSource;
  @Nullable
  private final CommitFilter sourceFilter;

  protected CommandBase(@NotNull String name, @NotNull GraphLayout layout, @NotNull CommitSource commitSource, @Nullable CommitFilter sourceFilter,
                        @NotNull ProcessContext context) {
    this.name = name;
    this.commitSource = commitSource;
    this.sourceFilter = sourceFilter;
  }

  /**
   * @param newCommits the commits of the history, newest first
   * @return the commits with their changes (a list of {@link CommitEntry}), and the index of the commit to select
   */
  @NotNull
  protected abstract Pair buildResult(@NotNull List<ObjectKey> newCommits, @Nullable Object lastCommit);

  /**
   * @return the new commits, and what else the edit produced
   */
  @NotNull
  protected abstract Pair buildEdit(@NotNull CommitRewriter rewriter) throws RepoException;

  @NotNull
  @Override
  public ExecutionResult execute(@NotNull CommandRunner runner, @NotNull OutputSink outputSink, @NotNull ErrorSink errorSink,
                                 @NotNull ProgressMonitor progressMonitor, @NotNull LineListener stdinListener) throws RepoException {
    progressMonitor.setText(name);
    final Repository repository = runner.getRepository();
    final RepoSnapshot state = repository.getRepoState();
    final Ref2 ref = commitSource.getRef();
    final ObjectKey tip = ref.equals(Ref2.HEAD) ? state.getHeadId() : state.resolveBranchId(ref);
    final ObjectKey start = sourceFilter != null && sourceFilter.start() != null ? sourceFilter.start() : tip;
    final List<ObjectKey> commits = new ArrayList<>();
    try (org.eclipse.jgit.lib.Repository git = RepoSnapshot.openJGit(repository.getLocation()); RevWalk walk = new RevWalk(git)) {
      walk.sort(RevSort.TOPO);
      walk.markStart(walk.parseCommit(BranchComparer.id(start)));
      for (RevCommit commit : walk) {
        commits.add(ObjectKeyFactory.of(commit));
      }
    }
    catch (IOException e) {
      throw new RepoException("Can't read the history of " + ref.getDisplayName(), e);
    }
    final List<CommitEntry> entries = (List<CommitEntry>)buildResult(commits, tip).first;
    try {
      final Set<ObjectKey> newCommits = (Set<ObjectKey>)buildEdit(new CommitRewriter(repository.getContext(), repository.getRunner(), ref, entries)).first;
      outputSink.println(name + ": " + ref.getDisplayName() + " rewritten");
      return new ExecutionResult(newCommits);
    }
    catch (RepoException e) {
      errorSink.error(e.getMessage());
      throw e;
    }
  }
}
