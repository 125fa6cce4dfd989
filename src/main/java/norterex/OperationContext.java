/*
 * Gives operations on one Repository its path, options, access mode and object layer. It runs
 * changes either as git command lines through the inherited execute or through the repository's
 * branch updater, fast-forwarder and checkout. Each change reports to a Reporter, which toListener
 * turns into the listener those calls expect. Only the Repository is kept; getDiffs builds a new
 * DiffLoader on each call.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of an operation on one repository: where it lies, its settings, and the git commands the operation runs on it.
 */
public class OperationContext extends PathGitCommand {

  private final Repository project;

  public OperationContext(@NotNull Repository project) {
    super(project.getPath(), project.getRunner());
    this.project = project;
  }

  @NotNull
  public Repository getProject() {
    return project;
  }

  @NotNull
  public StoreOptions getScope() {
    return project.getOptions();
  }

  @NotNull
  public Path getRepositoryPath() {
    return project.getPath();
  }

  @NotNull
  public ConfigScope2 getConfigScope() {
    return project.getOptions().getAccessMode();
  }

  @NotNull
  public Repository3 getRepositoryAccess() {
    return project.getRepository();
  }

  @NotNull
  public DiffLoader getDiffs() {
    return new DiffLoader(this);
  }

  public void deleteBranch(@NotNull Ref2 branch, boolean force, @NotNull Reporter reporter) throws RepoException {
    // git branch -d refuses to delete a branch that is not merged; -D deletes it anyway.
    execute(ProcessContext2.of("branch", force ? "-D" : "-d", branch.getName()), toListener(reporter));
  }

  public void moveBranch(@NotNull Ref2 branch, @NotNull ObjectKey target, @Nullable String message, @NotNull Reporter reporter) throws RepoException {
    project.getBranchUpdater().resetBranch(branch, target, message, toListener(reporter));
  }

  public void updateWorkTree(@NotNull Ref2 target, @NotNull Reporter reporter) throws RepoException {
    project.getFastForwarder().apply(target, toListener(reporter));
  }

  public void checkoutRevision(@NotNull RefEntry2 revision, @Nullable String newBranch, boolean merge, boolean force,
                               @NotNull CommitOptions options, @NotNull Reporter reporter, @NotNull ProgressMonitor monitor) throws RepoException {
    final RepositoryHandle handle = new RepositoryHandle(project.getRepository());
    // The corrector is created before the checkout runs and applied after it.
    final EolCorrector eolCorrector = EolCorrector.createWithDigest(this, handle, project.getRunner(), new TaskMonitor(handle.getRepository()));
    project.getCheckout().checkout(revision, newBranch, force, false, merge, toListener(reporter), monitor);
    // Echoes each command the corrector runs as "git <args>" and routes info, output and error
    // lines to the reporter's info, report and warn.
    eolCorrector.correctLineEndings(new CommandListener() {
      @Override
      public void showExecutedCommand(@Nullable Path workTree, @NotNull List args) {
        reporter.info("git " + String.join(" ", (List<String>)args));
      }

      @Override
      public void onInfo(@NotNull String line) {
        reporter.info(line);
      }

      @Override
      public void addLine(@NotNull String line) {
        reporter.report(line);
      }

      @Override
      public void onError(@NotNull String line) {
        reporter.warn(line);
      }

      @Override
      public void onFinished() {
      }
    }, monitor);
  }

  public void syncRemoteRefs(@NotNull NamedRef2 remote, @NotNull List<GitRefSpec> refSpecs, boolean setUpstream, boolean followTags,
                             @NotNull Reporter reporter, @NotNull ProgressMonitor monitor) throws RepoException {
    // Builds git push [--set-upstream] [--follow-tags] <remote> <refspecs...>, with the options
    // ahead of the remote.
    final ProcessContext2 command = new ProcessContext2("push");
    if (setUpstream) {
      command.add("--set-upstream");
    }
    if (followTags) {
      command.add("--follow-tags");
    }
    command.add(remote.getRefName());
    for (GitRefSpec refSpec : refSpecs) {
      command.add(refSpec.toArg());
    }
    monitor.setText("Pushing to " + remote.getRefName());
    execute(command, toListener(reporter));
  }

  @NotNull
  static ProgressListener toListener(@NotNull Reporter reporter) {
    // A reporter that already is a ProgressListener is used as it is; any other is wrapped in a
    // MessageSink that passes each line to report.
    return reporter instanceof ProgressListener listener ? listener : (MessageSink) reporter::report;
  }
}
