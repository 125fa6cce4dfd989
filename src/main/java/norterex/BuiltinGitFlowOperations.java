/*
 * Runs Git-Flow by issuing git commands through the operation context. Feature, release and hotfix
 * branches start through start(), each with its own prefix and default base. The finish methods
 * first fast-forward the branch they merge into, then check it out and merge. Releases and
 * hotfixes go through finishIntoMaster before develop gets its merge. The merges are built by
 * merge(), and the finished branch is then deleted and its branch config removed. Every step
 * changes the checked-out branch, so the order of checkout before merge matters throughout.
 */
package norterex;

import java.nio.file.Path;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The built-in Git-Flow: starts and finishes feature, release and hotfix branches and starts support branches by
 * running git on the operation's repository.
 */
public class BuiltinGitFlowOperations extends GitFlowOperations
{
  /**
   * Kept here as well as in the superclass, because the prefixes, the master and develop branches
   * and the repository runner are read from these throughout.
   */
  private final GitFlowConfig config;
  private final OperationContext context;

  public BuiltinGitFlowOperations(@NotNull GitFlowConfig config, @NotNull OperationContext context, boolean reviewFetched)
  {
    super(config, context, reviewFetched);
    this.config = config;
    this.context = context;
  }

  @Override
  public void execute(boolean interactive, @NotNull Reporter reporter)
    throws RepoException
  {
    // Sets up the flow: develop must exist afterwards, and it is created from master when it is
    // missing.
    var develop = config.getDevelopBranch();

    if (!isLocalBranch(develop))
    {
      var master = config.getMasterBranch();

      // Without master there is no start point for develop, so the operation stops here before
      // anything is written.
      if (!isLocalBranch(master))
        throw new RepoException("The branch '" + master.getName() + "' doesn't exist.");

      git(reporter, "branch", develop.getName(), master.getName());
      reporter.info("Created branch '" + develop.getName() + "' from '" + master.getName() + "'.");
    }

    // Written only after develop is known to exist, so the stored config never names a missing
    // develop branch.
    GitFlowConfig.writeToRepository(config, context.getProject(), context.getScope());

    // Only an interactive run switches the working tree to develop.
    if (interactive)
      context.checkoutRevision(develop, null, false, false, CommitOptions.NONE, reporter, ProgressMonitor.NONE);
  }

  /**
   * Starts a feature branch, for example prefix "feature/" and name "x" give "feature/x". It never
   * starts from the remote, and it uses develop unless a base is given.
   */
  @Override
  protected Ref2 createBranch(@NotNull String shortName, @Nullable Ref2 base, FinishStrategy strategy,
                              @NotNull CommitOptions options, @NotNull Reporter reporter)
    throws RepoException
  {
    return start(config.getFeaturePrefix() + shortName, base != null ? base : config.getDevelopBranch(), false,
      strategy, options, reporter);
  }

  /**
   * Starts a release branch, from develop unless a base is given, and optionally from the base's
   * remote branch.
   */
  @Override
  protected Ref2 startBranch(@NotNull String shortName, @Nullable Ref2 base, boolean fromRemote,
                             @NotNull FinishStrategy strategy, @NotNull CommitOptions options,
                             @NotNull Reporter reporter)
    throws RepoException
  {
    return start(config.getReleasePrefix() + shortName, base != null ? base : config.getDevelopBranch(), fromRemote,
      strategy, options, reporter);
  }

  /**
   * Starts a hotfix branch; unlike feature and release branches, its default base is master.
   */
  @Override
  protected Ref2 startWithBase(@NotNull String shortName, @Nullable Ref2 base, boolean fromRemote,
                               @NotNull FinishStrategy strategy, @NotNull CommitOptions options,
                               @NotNull Reporter reporter)
    throws RepoException
  {
    return start(config.getHotfixPrefix() + shortName, base != null ? base : config.getMasterBranch(), fromRemote,
      strategy, options, reporter);
  }

  /**
   * Starts a support branch. Unlike start(), it does not fast-forward anything first, and the
   * recorded base is always master, even when a commit is given.
   */
  @Override
  protected Ref2 createFromCommit(@NotNull String shortName, @Nullable RefEntry2 commit, boolean fromRemote,
                                  @NotNull CommitOptions options, @NotNull Reporter reporter)
    throws RepoException
  {
    var branch = checkNew(config.getSupportPrefix() + shortName);
    var master = config.getMasterBranch();
    // The start point is chosen in this order: an explicit commit, then master's remote branch if
    // fromRemote, then local master.
    RefEntry2 startPoint = commit != null ? commit : fromRemote ? toRemoteBranch(master) : master;

    context.checkoutRevision(startPoint, branch.getName(), false, false, options, reporter, ProgressMonitor.NONE);
    // The false flag here differs from the true that start() passes for the other branch kinds.
    updateBase(branch, master, false);
    return branch;
  }

  @Override
  protected void finishBranch(@NotNull Ref2 branch, @Nullable String targetBranch, @NotNull FinishOptions options,
                              boolean rebaseOnly, boolean pushToRemote, @NotNull FinishStrategy strategy,
                              @NotNull CommitOptions commitOptions, @NotNull Reporter reporter)
    throws RepoException
  {
    // An explicit target name wins; otherwise the branch's recorded base is looked up, with
    // develop as the fallback, and the lookup fails if none is found.
    var base = targetBranch != null ? Ref2.of(targetBranch) : findBaseOrFail(branch, config.getDevelopBranch(), "feature");

    fastForwardIfPossible(base, false, strategy, newFetchChecker(), reporter);
    // Rebase-only puts the branch on top of the base and returns early, so nothing is merged and
    // the branch is kept.
    if (rebaseOnly)
    {
      context.checkoutRevision(branch, null, false, false, commitOptions, reporter, ProgressMonitor.NONE);
      // The branch has to be checked out first, because git rebases the current branch.
      git(reporter, "rebase", base.getName());
      // The rebase rewrites the branch, so its tracking against its remote is updated afterwards.
      updateTracking(branch, findRemote(branch), reporter);
      return;
    }

    var message = "Merge branch '" + branch.getName() + "' into " + base.getName();

    context.checkoutRevision(base, null, false, false, commitOptions, reporter, ProgressMonitor.NONE);
    // The merge mode comes from the finish options. For --squash, merge() adds no -m, because git
    // then only stages the changes.
    merge(branch, options.mergeOption, message, null, MergeOptions.CONFLICT, commitOptions, reporter);
    // A squash leaves the changes staged but not committed, so the commit is made here with the
    // same message.
    if (options == FinishOptions.SQUASH)
      commit(message, commitOptions, reporter);
    // The squash flag is passed on because after a squash the branch's commits are not ancestors
    // of the base.
    deleteBranch(branch, options == FinishOptions.SQUASH, commitOptions, reporter);
    removeBranchConfig(branch);
  }

  @Override
  protected void finishLocal(@NotNull Ref2 branch, boolean keepBranch, boolean skipMerge,
                             @NotNull FinishStrategy strategy, CleanupMode cleanup, @Nullable CleanupHook hook,
                             @NotNull CommitOptions commitOptions, @NotNull Reporter reporter,
                             @Nullable ProcessContext processContext)
    throws RepoException
  {
    // Unlike finishBranch, there is no explicit target here; the base is always the recorded one
    // or develop.
    var base = findBaseOrFail(branch, config.getDevelopBranch(), "feature");

    // keepBranch is passed on to the fast-forward here, while the other callers pass false.
    fastForwardIfPossible(base, keepBranch, strategy, newFetchChecker(), reporter);
    if (!skipMerge)
    {
      var message = "Merge branch '" + branch.getName() + "' into " + base.getName();

      // The hook may rewrite the default message, for example "Merge branch 'feature/x' into
      // develop", before it is used.
      if (hook != null)
        message = hook.editMessage(message, processContext);

      context.checkoutRevision(base, null, false, false, commitOptions, reporter, ProgressMonitor.NONE);
      // Always --no-ff, so the feature's history stays grouped under a merge commit, with the
      // given message-cleanup mode.
      merge(branch, "--no-ff", message, cleanup, MergeOptions.CONFLICT, commitOptions, reporter);
    }

    if (!keepBranch)
    {
      // skipMerge is passed on because an unmerged branch is being deleted.
      deleteBranch(branch, skipMerge, commitOptions, reporter);
      removeBranchConfig(branch);
    }
  }

  @Override
  protected void finishWithBaseAndFlags(@NotNull Ref2 branch, boolean keepBranch, boolean skipMerge,
                                        @Nullable Ref2 base, boolean noCommit, boolean push, boolean tag,
                                        @Nullable String message, @NotNull FinishStrategy strategy,
                                        @NotNull MergeOptions mergeOptions, @NotNull CommitOptions commitOptions,
                                        @NotNull Reporter reporter)
    throws RepoException
  {
    // Finishes a release: the given base, or else the recorded base with develop as the fallback,
    // is what takes the merge after master.
    var develop = base != null ? base : findBaseOrFail(branch, config.getDevelopBranch(), "release");
    // The tag name is the branch's short name with its prefix changed; it is computed even when no
    // tag is made.
    var tagName = changePrefix(branch, config).getShortName();

    // A release always gets a merge commit on master, and a default message such as "Release 1.2"
    // when none is given.
    finishIntoMaster(branch, config.getMasterBranch(), true, tag ? tagName : null,
      message != null ? message : "Release " + tagName, strategy, mergeOptions, commitOptions, reporter);
    if (!skipMerge)
    {
      // like master, develop takes the tagged commit
      var source = tag ? Ref2.of("refs/tags/" + tagName) : branch;

      context.checkoutRevision(develop, null, false, false, commitOptions, reporter, ProgressMonitor.NONE);
      // With noCommit the merge stops before committing, and merge() leaves out -m; otherwise it
      // forces a merge commit.
      merge(source, noCommit ? "--no-commit" : "--no-ff",
        "Merge " + (tag ? "tag '" : "branch '") + source.getName() + "' into " + develop.getName(), null, mergeOptions,
        commitOptions, reporter);
    }

    if (!keepBranch)
    {
      // true is passed on every delete here, whether or not develop got the merge.
      deleteBranch(branch, true, commitOptions, reporter);
      removeBranchConfig(branch);
    }
  }

  @Override
  protected void finishWithMerge(@NotNull Ref2 branch, boolean keepBranch, boolean createMergeCommit,
                                 @Nullable Ref2 base, boolean useFirstParent, boolean push,
                                 @Nullable String message, @NotNull FinishStrategy strategy,
                                 @NotNull MergeOptions mergeOptions, @NotNull CommitOptions commitOptions,
                                 @NotNull Reporter reporter)
    throws RepoException
  {
    // Finishes a hotfix, merging into master first and then into develop.
    var develop = base != null ? base : config.getDevelopBranch();
    // replacePrefix may give null, and then no tag is made.
    var tag = replacePrefix(branch, config);
    var tagName = tag != null ? tag.getShortName() : null;
    // The master-side target is the hotfix's recorded base, with master as the fallback, so a
    // hotfix for a support branch goes back there.
    var target = findBaseOrFail(branch, config.getMasterBranch(), "hotfix");

    // The default message uses the full branch name, for example "Hotfix hotfix/1.2.1".
    finishIntoMaster(branch, target, createMergeCommit, tagName,
      message != null ? message : "Hotfix " + branch.getName(), strategy, mergeOptions, commitOptions, reporter);
    // Develop is optional here: without a local develop branch, only master gets the hotfix.
    if (isLocalBranch(develop))
    {
      // with useFirstParent develop takes the merge commit on master, else the hotfix branch itself
      var source = useFirstParent ? target : branch;

      // Develop is checked out only after master's merge and tag, so that with useFirstParent the
      // merge commit on master already exists.
      context.checkoutRevision(develop, null, false, false, commitOptions, reporter, ProgressMonitor.NONE);
      merge(source, "--no-ff", "Merge branch '" + source.getName() + "' into " + develop.getName(), null, mergeOptions,
        commitOptions, reporter);
    }

    if (!keepBranch)
    {
      deleteBranch(branch, true, commitOptions, reporter);
      removeBranchConfig(branch);
    }
  }

  @NotNull
  private Ref2 start(@NotNull String name, @NotNull Ref2 base, boolean fromRemote, @NotNull FinishStrategy strategy,
                     @NotNull CommitOptions options, @NotNull Reporter reporter)
    throws RepoException
  {
    // Fails early if the name is taken, before anything is checked out.
    var branch = checkNew(name);

    if (fromRemote)
    {
      // The new branch is created from the base's remote branch.
      context.checkoutRevision(toRemoteBranch(base), branch.getName(), false, false, options, reporter,
        ProgressMonitor.NONE);
      // The upstream is removed at once, so the new branch does not track the remote branch it
      // started from.
      git(reporter, "branch", "--unset-upstream", branch.getName());
    }
    else
    {
      // The local base is brought up to date first, so the new branch starts from its latest
      // commit.
      fastForwardIfPossible(base, false, strategy, newFetchChecker(), reporter);
      context.checkoutRevision(base, branch.getName(), false, false, options, reporter, ProgressMonitor.NONE);
    }

    // Records the base so that the finish methods can find it later.
    updateBase(branch, base, true);
    return branch;
  }

  @NotNull
  private Ref2 checkNew(@NotNull String name)
    throws RepoException
  {
    var branch = Ref2.of(name);

    if (isLocalBranch(branch))
      throw new RepoException("The branch '" + name + "' already exists.");

    return branch;
  }

  private void finishIntoMaster(@NotNull Ref2 branch, @NotNull Ref2 master, boolean createMergeCommit,
                                @Nullable String tagName,
                                @NotNull String message, @NotNull FinishStrategy strategy,
                                @NotNull MergeOptions mergeOptions, @NotNull CommitOptions commitOptions,
                                @NotNull Reporter reporter)
    throws RepoException
  {
    // Shared by the release and hotfix finishes; the target must already exist locally.
    if (!isLocalBranch(master))
      throw new RepoException("The branch '" + master.getName() + "' doesn't exist.");

    fastForwardIfPossible(master, false, strategy, newFetchChecker(), reporter);
    context.checkoutRevision(master, null, false, false, commitOptions, reporter, ProgressMonitor.NONE);
    // createMergeCommit chooses between forcing a merge commit (--no-ff) and letting git
    // fast-forward (--ff).
    merge(branch, createMergeCommit ? "--no-ff" : "--ff", "Merge branch '" + branch.getName() + "' into " + master.getName(),
      null, mergeOptions, commitOptions, reporter);
    if (tagName != null)
    {
      // The tag goes on the target branch after the merge, with the finish message as its message.
      new TagCommand(context.getRepositoryPath(), context.getProject().getRunner(),
        new FileSystem(Path.of(System.getProperty("java.io.tmpdir")))).tag(tagName, master, false, null, message,
        OperationContext.toListener(reporter));
      reporter.info("Tagged '" + master.getName() + "' as '" + tagName + "'.");
    }
  }

  private void merge(@NotNull Ref2 source, @NotNull String mode, @NotNull String message, @Nullable CleanupMode cleanup,
                     @NotNull MergeOptions mergeOptions, @NotNull CommitOptions commitOptions, @NotNull Reporter reporter)
    throws RepoException
  {
    // Builds the command "merge <mode> [-m msg] [cleanup] [-Xours|-Xtheirs] <commit options>
    // <source>"; the source must come last.
    var command = ProcessContext2.of("merge", mode);

    // --squash and --no-commit create no commit, so no message is passed for them.
    if (!mode.equals("--squash") && !mode.equals("--no-commit"))
    {
      command.add("-m");
      command.add(message);
    }
    if (cleanup != null)
      command.add(cleanup.toArg());
    switch (mergeOptions)
    {
      case OURS -> command.add("-Xours");
      case THEIRS -> command.add("-Xtheirs");
      // A union merge is rejected before git runs.
      case UNION -> throw new RepoException("A union merge can only be done for single files.");
      // Any other option adds no strategy argument.
      default -> { }
    }
    commitOptions.addTo(command);
    command.add(source.getName());
    context.execute(command, OperationContext.toListener(reporter));
  }

  private void commit(@NotNull String message, @NotNull CommitOptions commitOptions, @NotNull Reporter reporter)
    throws RepoException
  {
    var command = ProcessContext2.of("commit", "-m", message);

    commitOptions.addTo(command);
    context.execute(command, OperationContext.toListener(reporter));
  }

  private void git(@NotNull Reporter reporter, @NotNull String... args)
    throws RepoException
  {
    // The first argument is the git command and the rest are its arguments, so at least one
    // argument must be given.
    context.execute(ProcessContext2.of(args[0], Arrays.copyOfRange(args, 1, args.length)),
      OperationContext.toListener(reporter));
  }
}
