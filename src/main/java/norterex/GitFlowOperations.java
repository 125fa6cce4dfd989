/*
 * Implements the Git Flow branch lifecycle on top of a repository context: concrete subclasses
 * supply the start and finish hooks, and the public final methods wrap them with remote sync and
 * optional push. Static helpers derive the next free feature, release, hotfix or support name by
 * collecting suffixes from branch and tag names. They also read and write each branch's base in
 * git config under section "gitflow", subsection "branch.<name>". The instance helpers resolve
 * tracking branches and remotes and reconcile a diverged local branch with its tracking branch,
 * recording rewrites as config markers that later runs check so they skip work already done.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Базовые операции Git Flow: создание и завершение веток, синхронизация с удалённым репозиторием
 * и хранение базовых веток в конфигурации git.
 */
public abstract class GitFlowOperations
{
  /**
   * Shared by subclasses; findRemote uses it to warn when the given branches track different
   * remotes.
   */
  protected static final Logger LOG = LoggerFactory.getLogger("norterex.flow.operations");

  /**
   * When false, checkFetchedBranch never blocks, so newly fetched commits do not stop a
   * fast-forward or merge decision.
   */
  private final boolean reviewFetched;
  private final OperationContext context;
  private final GitFlowConfig config;

  public abstract void execute(boolean interactive, @NotNull Reporter reporter)
    throws RepoException;

  protected abstract Ref2 createBranch(@NotNull String shortName, @Nullable Ref2 base,
                                       FinishStrategy strategy,
                                       @NotNull CommitOptions options,
                                       @NotNull Reporter reporter)
    throws RepoException;

  protected abstract void finishBranch(@NotNull Ref2 branch, @Nullable String targetBranch,
                                       @NotNull FinishOptions options, boolean rebaseOnly,
                                       boolean pushToRemote, @NotNull FinishStrategy strategy,
                                       @NotNull CommitOptions commitOptions,
                                       @NotNull Reporter reporter)
    throws RepoException;

  protected abstract void finishLocal(@NotNull Ref2 branch, boolean keepBranch,
                                      boolean skipMerge, @NotNull FinishStrategy strategy,
                                      CleanupMode cleanup, @Nullable CleanupHook hook,
                                      @NotNull CommitOptions commitOptions,
                                      @NotNull Reporter reporter,
                                      @Nullable ProcessContext processContext)
    throws RepoException;

  protected abstract Ref2 startBranch(@NotNull String shortName, @Nullable Ref2 base,
                                      boolean fromRemote, @NotNull FinishStrategy strategy,
                                      @NotNull CommitOptions options,
                                      @NotNull Reporter reporter)
    throws RepoException;

  protected abstract void finishWithBaseAndFlags(@NotNull Ref2 branch, boolean keepBranch,
                                                 boolean skipMerge, @Nullable Ref2 base,
                                                 boolean noCommit, boolean push,
                                                 boolean tag, @Nullable String message,
                                                 @NotNull FinishStrategy strategy,
                                                 @NotNull MergeOptions mergeOptions,
                                                 @NotNull CommitOptions commitOptions,
                                                 @NotNull Reporter reporter)
    throws RepoException;

  protected abstract Ref2 startWithBase(@NotNull String shortName, @Nullable Ref2 base,
                                        boolean fromRemote, @NotNull FinishStrategy strategy,
                                        @NotNull CommitOptions options,
                                        @NotNull Reporter reporter)
    throws RepoException;

  protected abstract void finishWithMerge(@NotNull Ref2 branch, boolean keepBranch,
                                          boolean createMergeCommit, @Nullable Ref2 base,
                                          boolean useFirstParent, boolean push,
                                          @Nullable String message,
                                          @NotNull FinishStrategy strategy,
                                          @NotNull MergeOptions mergeOptions,
                                          @NotNull CommitOptions commitOptions,
                                          @NotNull Reporter reporter)
    throws RepoException;

  protected abstract Ref2 createFromCommit(@NotNull String shortName, @Nullable RefEntry2 commit,
                                           boolean fromRemote, @NotNull CommitOptions options,
                                           @NotNull Reporter reporter)
    throws RepoException;

  /**
   * Works on the full ref name, not the short name, so the name is returned unchanged unless it
   * literally starts with the feature prefix; e.g. with prefix "feature/" the name "feature/login"
   * gives "login".
   */
  public static String getNameWithoutPrefix(@NotNull Ref2 ref, @NotNull GitFlowConfig config)
  {
    var name = ref.getName();
    var prefix = config.getFeaturePrefix();

    return !name.startsWith(prefix) ? name : name.substring(prefix.length());
  }

  /**
   * Maps a hotfix branch to a version tag name: the hotfix prefix is cut from the short name and
   * the version tag prefix is put in front. Returns null when the short name lacks the hotfix
   * prefix.
   */
  @Nullable
  public static Ref2 replacePrefix(Ref2 ref, GitFlowConfig config)
  {
    var prefix = config.getHotfixPrefix();
    var name = ref.getShortName();

    if (!name.startsWith(prefix))
      return null;

    return Ref2.of(config.getVersionTagPrefix() + name.substring(prefix.length()));
  }

  /**
   * Precondition: the short name starts with the release prefix. Only the prefix's length is used,
   * so that many leading characters are dropped, and a name shorter than the prefix makes
   * substring throw.
   */
  @NotNull
  public static Ref2 changePrefix(@NotNull Ref2 ref, @NotNull GitFlowConfig config)
  {
    return Ref2.of(config.getVersionTagPrefix() +
      ref.getShortName().substring(config.getReleasePrefix().length()));
  }

  /**
   * Feature suffixes come from local branches plus remote-tracking branches of the configured
   * remote; tags are not included.
   */
  public static Set getBranchSuffixes(@NotNull ObjectIndex ref, @NotNull GitFlowConfig config)
  {
    return collectSuffixes(config.getFeaturePrefix(), false, true, ref, config);
  }

  /**
   * Yields "Feature-1" unless that exact suffix exists, then "Feature-2", and so on.
   */
  public static String nextFeatureName(@NotNull ObjectIndex ref, @NotNull GitFlowConfig config)
  {
    return nextFreeName("Feature", getBranchSuffixes(ref, config));
  }

  /**
   * Hotfix suffixes from local branches, optionally with remote-tracking ones; when isRemote is
   * set, suffixes of refs carrying the version tag prefix are added, so a used version is not
   * offered again.
   */
  public static Set getPrefixedSuffixes(boolean isRemote, boolean includeRemoteTracking,
                                        @NotNull ObjectIndex ref, @NotNull GitFlowConfig config)
  {
    var set = new HashSet();

    set.addAll(collectSuffixes(config.getHotfixPrefix(), false, includeRemoteTracking, ref, config));
    if (isRemote) set.addAll(collectSuffixes(config.getVersionTagPrefix(), true, includeRemoteTracking, ref, config));
    return set;
  }

  /**
   * Builds the same suffix set twice: once parsed as a version for incrementing and once as plain
   * names for the fallback "Hotfix-N".
   */
  public static String nextHotfixName(@NotNull ObjectIndex ref, @NotNull GitFlowConfig config)
  {
    var set = new HashSet();

    set.addAll(collectSuffixes(config.getHotfixPrefix(), false, true, ref, config));
    set.addAll(collectSuffixes(config.getVersionTagPrefix(), true, true, ref, config));
    // A null result means the suffixes gave no usable version, and the generic numbered name is
    // used instead.
    var oldSuffixes = VersionSuffixes.parse(set, 10);
    var newSuffixes = getPrefixedSuffixes(true, true, ref, config);

    if (oldSuffixes == null)
      return nextFreeName("Hotfix", newSuffixes);

    // добавить .0.1, .1 или увеличить последнее число
    var idx = oldSuffixes.size() - 1;
    // Only a numeric last element can be incremented; anything else falls back to "Hotfix-N".
    var last = oldSuffixes.get(idx);

    if (!(last instanceof Integer))
      return nextFreeName("Hotfix", newSuffixes);
    else if (idx == 0)
    {
      // был только один номер, дописать .0.1
      oldSuffixes.add(".");
      // With parsed elements [3] the list becomes [3, ".", 0, ".", 1] before formatting.
      oldSuffixes.add(0);
      oldSuffixes.add(".");
      oldSuffixes.add(1);
    }
    else if (idx == 2)
    {
      // был номер версии, добавить .1
      oldSuffixes.add(".");
      // With [1, ".", 2] the list becomes [1, ".", 2, ".", 1].
      oldSuffixes.add(1);
    }
    else
    {
      // увеличить последнее число
      oldSuffixes.set(idx, ((Integer)last).intValue() + 1);
    }

    return VersionSuffixes.format(oldSuffixes);
  }

  /**
   * Same shape as getPrefixedSuffixes, but for the release prefix.
   */
  public static Set getReleaseSuffixes(boolean isRemote, boolean includeRemoteTracking,
                                       @NotNull ObjectIndex ref, @NotNull GitFlowConfig config)
  {
    var set = new HashSet();

    set.addAll(collectSuffixes(config.getReleasePrefix(), false, includeRemoteTracking, ref, config));
    if (isRemote) set.addAll(collectSuffixes(config.getVersionTagPrefix(), true, includeRemoteTracking, ref, config));
    return set;
  }

  public static String nextReleaseName(@NotNull ObjectIndex ref, @NotNull GitFlowConfig config)
  {
    var set = new HashSet();

    set.addAll(collectSuffixes(config.getReleasePrefix(), false, true, ref, config));
    set.addAll(collectSuffixes(config.getVersionTagPrefix(), true, true, ref, config));
    // Parsed with limit 2, unlike the hotfix path which uses 10.
    var oldSuffixes = VersionSuffixes.parse(set, 2);
    var newSuffixes = getReleaseSuffixes(true, true, ref, config);

    if (oldSuffixes == null)
      return nextFreeName("Release", newSuffixes);

    // увеличить номер версии
    var idx = Math.min(2, oldSuffixes.size() - 1);
    var last = oldSuffixes.get(idx);

    // A non-numeric element at that index falls back to "Release-N".
    if (!(last instanceof Integer))
      return nextFreeName("Release", newSuffixes);

    oldSuffixes.set(idx, ((Integer)last).intValue() + 1);
    return VersionSuffixes.format(oldSuffixes);
  }

  /**
   * Support names use only the numbered fallback; no version parsing is done.
   */
  public static Set getSupportSuffixes(@NotNull ObjectIndex ref, @NotNull GitFlowConfig config)
  {
    return collectSuffixes(config.getSupportPrefix(), false, true, ref, config);
  }

  public static String nextSupportName(@NotNull ObjectIndex ref, @NotNull GitFlowConfig config)
  {
    return nextFreeName("Support", getSupportSuffixes(ref, config));
  }

  /**
   * Reads keys "base" and "baseId" from subsection "branch.<full name>". No base means null; a
   * missing or malformed baseId still returns the base with a null id as the second element.
   */
  @Nullable
  public static Pair getBranchBase(@NotNull Ref2 branch, @NotNull Config2 config)
  {
    // The subsection uses the full ref name, so the same form must be used by every writer and
    // reader of these keys.
    var branchPrefix = "branch." + branch.getName();
    var base = config.getString("gitflow", branchPrefix, "base");

    if (base == null)
      return null;

    var sha1 = config.getString("gitflow", branchPrefix, "baseId"); // NON-NLS
    // Checked with isObjectKey first so a corrupted value yields null rather than a parse failure.
    var baseId = sha1 == null || !ObjectKeyFactory.isObjectKey(sha1) ? null : ObjectKeyFactory.parse(sha1);

    return new Pair(Ref2.of(base), baseId);
  }

  /**
   * Writes or clears the stored base and saves the config in both cases. With insertCommitId, the
   * current id of the base branch is stored too, unless the branch cannot be resolved.
   */
  public static void setBranchBase(@NotNull Ref2 branch, @Nullable Ref2 base, boolean insertCommitId,
                                   @NotNull Repository project)
    throws ConfigException2
  {
    var config = project.getConfig();

    if (base != null)
    {
      config.setString("gitflow", "branch." + branch.getName(), "base", base.getName());
      if (insertCommitId)
      {
        // запишем SHA1 базового коммита
        var baseId = project.getBranchId(base);

        if (baseId != null)
          config.setString("gitflow", "branch." + branch.getName(), "baseId", baseId.getName());
      }
    }
    else
    {
      // Only the "base" key is removed here; removeBranchConfig drops the whole subsection.
      config.unset("gitflow", "branch." + branch.getName(), "base");
    }

    config.save();
  }

  /**
   * Subclasses pass the flow config, the context that owns the project and its git commands, and
   * whether fetched commits must be reviewed.
   */
  protected GitFlowOperations(@NotNull GitFlowConfig config, @NotNull OperationContext context,
                              boolean reviewFetched)
  {
    this.config = config;
    this.context = context;
    this.reviewFetched = reviewFetched;
  }

  public final Ref2 startBranchDefault(@NotNull String shortName, @Nullable Ref2 base,
                                       @NotNull FinishStrategy strategy,
                                       @NotNull CommitOptions options,
                                       @NotNull Reporter reporter)
    throws RepoException
  {
    // Delegates unchanged to the subclass hook; no sync or push follows.
    return createBranch(shortName, base, strategy, options, reporter);
  }

  /**
   * Order matters: the subclass finishes the branch first, then all remotes are synced, then only
   * the develop branch is pushed, and only when pushToRemote is set.
   */
  public final void finishAndSync(@NotNull Ref2 branch, @Nullable String targetBranch,
                                  @NotNull FinishOptions options, boolean rebaseOnly,
                                  boolean pushToRemote, @NotNull FinishStrategy strategy,
                                  @NotNull CommitOptions commitOptions, @NotNull Reporter reporter)
    throws RepoException
  {
    finishBranch(branch, targetBranch, options, rebaseOnly, pushToRemote, strategy,
      commitOptions, reporter);
    // Refreshes remote state after the local finish, before any push.
    new RemoteFetcher(context).syncAll();
    pushIfNeeded(reporter, pushToRemote, config.getDevelopBranch());
  }

  public final Ref2 startTracked(@NotNull String shortName, @Nullable Ref2 base,
                                 boolean fromRemote, @NotNull FinishStrategy strategy,
                                 @NotNull CommitOptions options,
                                 @NotNull Reporter reporter)
    throws RepoException
  {
    // Delegates unchanged; fromRemote is handled by the subclass.
    return startBranch(shortName, base, fromRemote, strategy, options, reporter);
  }

  /**
   * After the subclass finishes, master and develop are pushed together to one remote chosen by
   * findRemote, if push is set.
   */
  public final void finishAndPublish(@NotNull Ref2 branch, boolean keepBranch,
                                     boolean skipMerge, @Nullable Ref2 base,
                                     boolean noCommit, boolean push,
                                     boolean tag, @Nullable String message,
                                     @NotNull FinishStrategy strategy,
                                     @NotNull MergeOptions mergeOptions,
                                     @NotNull CommitOptions commitOptions,
                                     @NotNull Reporter reporter)
    throws RepoException
  {
    finishWithBaseAndFlags(branch, keepBranch, skipMerge, base, noCommit,
      push, tag, message, strategy, mergeOptions, commitOptions, reporter);
    pushIfNeeded(reporter, push, config.getMasterBranch(), config.getDevelopBranch());
  }

  public final Ref2 startNamed(@NotNull String shortName, @Nullable Ref2 base,
                               boolean fromRemote, @NotNull FinishStrategy strategy,
                               @NotNull CommitOptions options,
                               @NotNull Reporter reporter)
    throws RepoException
  {
    return startWithBase(shortName, base, fromRemote, strategy, options, reporter);
  }

  public final void finishAndCleanup(@NotNull Ref2 branch, boolean keepBranch,
                                     boolean skipMerge, @NotNull FinishStrategy strategy,
                                     @NotNull CleanupMode cleanup, @Nullable CleanupHook hook,
                                     @NotNull CommitOptions commitOptions,
                                     @NotNull Reporter reporter,
                                     @Nullable ProcessContext processContext)
    throws RepoException
  {
    // No push here; only the remote sync after the local finish.
    finishLocal(branch, keepBranch, skipMerge, strategy, cleanup, hook, commitOptions,
      reporter, processContext);
    new RemoteFetcher(context).syncAll();
  }

  public final void finishAndRefresh(@NotNull Ref2 branch, boolean keepBranch,
                                     boolean createMergeCommit, @Nullable Ref2 base,
                                     boolean useFirstParent, boolean push,
                                     @Nullable String message,
                                     @NotNull FinishStrategy strategy,
                                     @NotNull MergeOptions mergeOptions,
                                     @NotNull CommitOptions commitOptions,
                                     @NotNull Reporter reporter)
    throws RepoException
  {
    // Same push step as finishAndPublish: master and develop, only when push is set.
    finishWithMerge(branch, keepBranch, createMergeCommit, base, useFirstParent, push,
      message, strategy, mergeOptions, commitOptions, reporter);
    pushIfNeeded(reporter, push, config.getMasterBranch(), config.getDevelopBranch());
  }

  public final Ref2 startFromTag(@NotNull String shortName, @Nullable RefEntry2 tagEntry,
                                 boolean fromRemote, @NotNull CommitOptions options,
                                 @NotNull Reporter reporter)
    throws RepoException
  {
    return createFromCommit(shortName, tagEntry, fromRemote, options, reporter);
  }

  /**
   * Overwrites the flow config of the context's project and scope with defaults.
   */
  public final void updateConfig()
    throws RepoException
  {
    GitFlowConfig.resetToDefaults(context.getProject(), context.getScope());
  }

  @Nullable
  protected final Ref2 resolveBranch(@NotNull Ref2 branch)
    throws RepoException
  {
    return findTrackedBranch(branch);
  }

  /**
   * Resolution order: the branch's configured upstream from RemoteInfo if its target names a
   * remote; otherwise a same-named branch on the flow's configured remote, but only if that ref
   * exists now. Returns null when neither applies.
   */
  @Nullable
  protected final Ref2 findTrackedBranch(@NotNull Ref2 branch)
    throws RepoException
  {
    var remoteInfo = RemoteInfo.loadFromProject(context.getProject(), context.getScope());
    var refConfig = remoteInfo.findRefConfig(branch);

    if (refConfig != null)
    {
      var remoteRef = refConfig.getTarget();

      if (remoteRef != null && remoteRef.getRemote() != null)
        return remoteRef;
    }

    // иначе ищем одноимённую ветку у настроенного remote
    var remoteRef = Ref2.trackingRef(config.getRemote(), branch);

    // Checks against a freshly built ref index, so a tracking ref deleted since the last fetch is
    // not returned.
    if (getBranchList().getBranches().contains(remoteRef))
      return remoteRef;
    else
      return null;
  }

  /**
   * Picks one remote for pushing several branches. If every tracked branch agrees on a remote it
   * is used; on disagreement, or if none is tracked, the configured flow remote is used. Returns
   * null only when the repository has no remotes, and throws if the configured remote is unknown.
   */
  @Nullable
  protected final NamedRef2 findRemote(Ref2... refs)
    throws RepoException
  {
    RefName remote = null;

    for (var ref : refs)
    {
      var remoteRef = findTrackedBranch(ref);

      if (remoteRef != null)
      {
        var thisRemote = remoteRef.getRemote();

        if (remote == null)
          remote = thisRemote;
        else if (!RefName.equalNames(remote, thisRemote))
        {
          // разные remote для разных веток
          LOG.warn("Different tracked remotes are found for branches " + Arrays.asList(refs));
          // Resetting to null and stopping the loop makes the method fall back to the configured
          // remote below.
          remote = null;
          break;
        }
      }
    }

    if (remote != null)
      return remote;

    var info = RemoteInfo.loadFromProject(context.getProject(), context.getScope());

    if (info.getRemoteEntries().isEmpty())
    {
      // нет ни одного remote в репозитории
      return null;
    }

    var configuredRemote = config.getRemote();

    // Thrown only after tracked remotes gave no answer, so a stale flow remote matters only in
    // that case.
    if (info.findRemoteFor(configuredRemote) == null)
      throw new RepoException("Remote '" + configuredRemote.getRefName() + "' does not exist.",
        "The Git-Flow configuration of your repository contains an unknown remote. " +
          "Reconfigure git-flow to fix this problem.");

    return configuredRemote;
  }

  /**
   * Precondition: a local branch; the result names it on the configured remote without checking
   * that it exists.
   */
  protected final Ref2 toRemoteBranch(@NotNull Ref2 branch)
  {
    Preconditions.checkState(branch.isBranch());
    return Ref2.trackingRef(config.getRemote(), branch);
  }

  /**
   * Syncs one refspec from the local name of the tracking ref to the tracking ref, and only when
   * the tracking ref belongs to the given remote. A null remote, an untracked branch or a
   * different remote make it a no-op.
   */
  protected final void updateTracking(@NotNull Ref2 branch, @Nullable NamedRef2 remote,
                                      @NotNull Reporter reporter)
    throws RepoException
  {
    Preconditions.checkState(branch.isBranch() || branch.isRemote(false));

    if (remote == null)
      return;

    // A remote ref is already its own tracking ref; a local branch needs the lookup, which may
    // return null.
    var trackingRef = branch.isBranch() ? findTrackedBranch(branch) : branch;

    if (trackingRef != null && Objects.equals(trackingRef.getRemote(), remote))
    {
      var remoteRemote = trackingRef.getRemote();
      var refSpecs = Collections.singletonList(
        GitRefSpec.of(Ref2.localOf(trackingRef).getShortName(), trackingRef.getShortName(), false));

      context.syncRemoteRefs(remoteRemote, refSpecs, true, true, reporter, ProgressMonitor.NONE);
    }
  }

  /**
   * Does nothing for untracked branches; keepBranch is passed to syncBranches as its
   * canMergeConflict flag, which allows fast-forward without the review and strategy checks.
   */
  protected final void fastForwardIfPossible(@NotNull Ref2 branch, boolean keepBranch,
                                             @NotNull FinishStrategy strategy,
                                             @NotNull FetchChecker fetchChecker,
                                             @NotNull Reporter reporter)
    throws RepoException
  {
    var tracked = findTrackedBranch(branch);

    if (tracked == null)
      // нет отслеживаемой ветки
      return;

    syncBranches(branch, tracked, keepBranch, strategy, fetchChecker, reporter);
  }

  /**
   * The branch currently at HEAD is left in place and no error is raised.
   */
  protected final void deleteBranch(@NotNull Ref2 branch, boolean forceDelete,
                                    @NotNull CommitOptions options, @NotNull Reporter reporter)
    throws RepoException
  {
    var project = context.getProject();

    if (Objects.equals(branch, project.getHead()))
    {
      // ветка уже текущая
      return;
    }

    context.deleteBranch(branch, forceDelete, reporter);
  }

  protected final boolean isLocalBranch(@NotNull Ref2 ref)
    throws LookupException, StorageException
  {
    return getBranchList().getBranches().contains(ref);
  }

  /**
   * Builds a new index on every call, so each caller sees the refs as they are at that moment.
   */
  @NotNull
  protected final ObjectIndex getBranchList()
    throws LookupException, StorageException
  {
    return ObjectIndex.of(context.getProject().getRepository(), true);
  }

  /**
   * Uses the stored base if any, else defaultBase. The result must be a branch that exists
   * locally, otherwise the finish of the named operation is aborted with an exception.
   */
  @NotNull
  protected final Ref2 findBaseOrFail(@NotNull Ref2 branch, @NotNull Ref2 defaultBase, @NotNull String operation)
    throws RepoException
  {
    Preconditions.checkState(branch.isBranch());
    var baseRef = getBaseOf(branch);

    if (baseRef == null)
      baseRef = defaultBase;

    if (baseRef.isBranch() && getBranchList().getBranches().contains(baseRef))
      return baseRef;

    throw new RepoException("The base '" + baseRef.getName() + "' doesn't exists locally or is " +
      "not a branch. Can't finish the " + operation + " branch '" + branch + "'.");
  }

  @Nullable
  protected final Ref2 getBaseOf(Ref2 ref)
    throws StorageException
  {
    var base = readBaseConfig(ref);

    return base != null ? (Ref2)base.first : null;
  }

  /**
   * Loads the config before reading so that values saved since the last load, such as by
   * setBranchBase, are seen.
   */
  @Nullable
  protected final Pair readBaseConfig(Ref2 ref)
    throws StorageException
  {
    // считать конфигурацию
    var config = context.getProject().getConfig();

    config.load();
    return getBranchBase(ref, config);
  }

  /**
   * Removes the branch's whole subsection, including its base, baseId and all rewritten markers,
   * then saves.
   */
  protected final void removeBranchConfig(@NotNull Ref2 ref)
    throws ConfigException2, StorageException
  {
    var config = context.getProject().getConfig();

    config.removeSection("gitflow", "branch." + ref.getName());
    config.save();
  }

  protected final void updateBase(@NotNull Ref2 ref, @Nullable Ref2 base, boolean resolveBase)
    throws ConfigException2, StorageException
  {
    setBranchBase(ref, base, resolveBase, context.getProject());
  }

  /**
   * The key order is old id then new id; isRewritten must build keys in the same order to find the
   * marker.
   */
  protected final void markRewritten(@NotNull Ref2 branch, @NotNull ObjectKey found,
                                     @NotNull ObjectKey newBasedOn)
    throws ConfigException2, StorageException
  {
    // поместить в конфигурационный файл запись о том, что
    // ветка переписана с found на newBasedOn

    var config = context.getProject().getConfig();
    var key = "rewritten-" + found.getName() + "-" + newBasedOn.getName(); // NON-NLS
    var branchPrefix = "branch." + branch.getName();

    config.setString("gitflow", branchPrefix, key, "true");
    config.save();
  }

  /**
   * Built from a fresh index of the repository's refs; checkFetchedBranch later asks it whether a
   * branch gained commits.
   */
  protected final FetchChecker newFetchChecker()
    throws LookupException, StorageException
  {
    return new FetchChecker(ObjectIndex.of(context.getProject().getRepository(), true));
  }

  /**
   * Reconciles a local branch with its tracking branch. Equal ids do nothing; ahead-only only
   * reports; behind-only fast-forwards. If one tip is contained in the other's collected ids, the
   * branch is marked or moved and recorded as rewritten. Any other divergence throws.
   */
  private void syncBranches(@NotNull Ref2 ref, @NotNull Ref2 trackingRef, boolean canMergeConflict,
                            @NotNull FinishStrategy strategy, @NotNull FetchChecker fetchChecker,
                            @NotNull Reporter reporter)
    throws RepoException
  {
    var project = context.getProject();
    var localId = project.getBranchId(ref);
    var remoteId = project.getBranchId(trackingRef);
    var headRef = project.getHead();

    if (localId.equals(remoteId))
      // всё синхронно
      return;

    reporter.info("Branches '" + ref.getName() + "' and '" + trackingRef.getName() + "' have diverged.");

    // собрать коммиты, которые есть только в локальной (ahead)
    // или только в удалённой ветке (behind)

    var scanner = ReachabilityScanner.create(new TaskMonitor(project.getRepository()));

    // The scanner splits commits into ahead and behind lists, which decide the cases below.
    scanner.addTarget(localId);
    scanner.addStart(remoteId);

    var ahead = new ArrayList();
    var behind = new ArrayList();

    scanner.scan(ahead, behind, null, null, false, LineListener.NONE);

    // Local work is never moved or discarded here, so the method stops after reporting.
    if (ahead.size() > 0 && behind.size() == 0)
    {
      // локальная ветка ушла вперёд
      reporter.info("And local branch '" + ref.getName() + "' is ahead of '" + trackingRef.getName() + "'.");
      return;
    }

    if (ahead.size() == 0 && behind.size() > 0)
    {
      // can fast forward
      if (canMergeConflict)
      {
        reporter.info("And local branch '" + ref.getName() + "' is behind of '" +
          trackingRef.getName() + "'.");
      }
      else
      {
        // Without canMergeConflict, fetched commits may need review and the strategy must allow
        // the fast-forward before anything moves.
        checkFetchedBranch(trackingRef, fetchChecker, project);

        if (!strategy.canFastForward(ref, trackingRef))
        {
          reporter.warn("And branch '" + ref.getName() + "' may be fast-forwarded.");
          throw new RepoException("Branches have diverged.", "Branch '" + ref.getName() +
            "' may be fast-forwarded.");
        }
      }

      // выполняем fast-forward
      if (Objects.equals(headRef, ref))
      {
        // текущая ветка: обновить рабочую копию
        context.updateWorkTree(trackingRef, reporter);
      }
      else
      {
        // не ветка чекаута, перемещаем указатель дальше
        context.moveBranch(ref, remoteId, null, reporter);
      }

      return;
    }

    var repo = project.getRepository();
    // localInRemote is true when remoteId appears among the ids collected from the local branch;
    // remoteInLocal is the mirror check from the tracking branch.
    var precursors = Repository3.collectObjectIds(ref, repo);
    var localInRemote = precursors.contains(remoteId);

    precursors = Repository3.collectObjectIds(trackingRef, repo);

    var remoteInLocal = precursors.contains(localId);

    if (localInRemote && !remoteInLocal)
    {
      // Skips the work when some ahead commit already has a rewritten marker pointing at remoteId.
      var other = isRewrittenInList(ref, ahead, remoteId);

      if (other)
        // уже отмечено как переписанное, ничего не делаем
        return;

      checkFetchedBranch(trackingRef, fetchChecker, project);

      if (!strategy.canMerge(ref, trackingRef))
      {
        reporter.warn("And branch '" + ref.getName() + "' may be fast-forwarded.");
        throw new RepoException("Branches have diverged.", "Branches need merging first.")
          .withSuggestion();
      }

      // Only records the pair localId to remoteId; no ref is moved in this case.
      markRewritten(ref, localId, remoteId);

      return;
    }

    if (!localInRemote && remoteInLocal)
    {
      // The mirror check: some behind commit already marked as rewritten to localId.
      var other = isRewrittenInList(ref, behind, localId);

      if (other)
        // уже отмечено как переписанное, ничего не делаем
        return;

      if (!strategy.canRebase(ref, trackingRef))
        throw new RepoException("Branches have diverged.", "Branches need merging first.");
      else
      {
        // Moving the checked-out branch is done by detaching at remoteId first, so the branch is
        // not current while it moves; the final checkout reattaches HEAD with the work tree
        // already at remoteId.
        if (Objects.equals(headRef, ref))
        {
          // текущая ветка: перейти на detached HEAD удалённого коммита
          context.checkoutRevision(new DirectRevision(remoteId), null, false, false,
            CommitOptions.NONE, reporter, ProgressMonitor.NONE);

          // переместим ветку на remote
          context.moveBranch(ref, remoteId, null, reporter);

          // снова переключиться на ветку
          context.checkoutRevision(ref, null, false, false, CommitOptions.NONE, reporter,
            ProgressMonitor.NONE);
        }
        else
        {
          // не ветка чекаута, перемещаем указатель дальше
          context.moveBranch(ref, remoteId, null, reporter);
        }

        // Recorded in the reverse order to the merge case: remoteId then localId.
        markRewritten(ref, remoteId, localId);

        return;
      }
    }

    // Reached when neither tip is contained in the other's ids, or when the ahead and behind lists
    // were both empty.
    throw new RepoException("Branches have diverged.", "Branches need merging first.");
  }

  private void checkFetchedBranch(@NotNull Ref2 branch, @NotNull FetchChecker fetchChecker,
                                  Repository project)
    throws RepoException
  {
    // Blocks only when reviewFetched is on and the checker reports new commits since its snapshot.
    if (reviewFetched && fetchChecker.hasNewCommits(branch, project))
      throw new RepoException("Branch '" + branch.getName() + "' has just been fetched and received " +
        "new commits.", "Please review the new commits and if everything is still fine, restart " +
        "the operation.");
  }

  private boolean isRewrittenInList(@NotNull Ref2 branch, @NotNull List list,
                                    @NotNull ObjectKey newId)
    throws StorageException
  {
    for (var it = list.iterator(); it.hasNext();)
    {
      // The scan lists hold object keys; each is tried as the old id against the given new id.
      var oldId = (ObjectKey)it.next();
      var other = isRewritten(branch, oldId, newId);

      if (other)
        return true;
    }

    return false;
  }

  private boolean isRewritten(@NotNull Ref2 branch, @NotNull ObjectKey oldId, @NotNull ObjectKey newId)
    throws StorageException
  {
    // проверяет, связка oldId/newId уже записана?

    var config = context.getProject().getConfig();
    var branchPrefix = "branch." + branch.getName();
    var key = "rewritten-" + oldId.getName() + "-" + newId.getName(); // NON-NLS
    var other = config.getString("gitflow", branchPrefix, key);

    // Only the exact string "true" counts, which is what markRewritten writes.
    return "true".equals(other); // NON-NLS
  }

  private void pushIfNeeded(@NotNull Reporter reporter, boolean publish, Ref2... refs)
    throws RepoException
  {
    // Checked first so findRemote, which may throw on an unknown remote, runs only when pushing.
    if (!publish)
      // don't publish
      return;

    var remote = findRemote(refs);

    if (remote == null)
      // no established remotes
      return;

    new RemoteFetcher(context).syncTo(remote, reporter);
  }

  /**
   * Collects the suffixes after a prefix from short ref names. With isRemote, refs passing
   * isRemote(true) are used; otherwise local branches, plus remote-tracking ones of the configured
   * remote if includeRemoteTracking. The HashSet collapses duplicates, e.g. a local and a remote
   * "release/1.2" both give "1.2".
   */
  private static Set collectSuffixes(String prefix, boolean isRemote,
                                     boolean includeRemoteTracking, @NotNull ObjectIndex ref,
                                     @NotNull GitFlowConfig config)
  {
    var set = new HashSet();

    for (var it = ref.getBranches().iterator(); it.hasNext();)
    {
      var branch = it.next();
      boolean accept;

      if (isRemote)
        accept = branch.isRemote(true);
      else
        accept = branch.isBranch() || (includeRemoteTracking &&
          GitFlowConfig.matchesRemote(branch, config));

      if (!accept)
        // не совпадает тип ветки
        continue;

      var name = branch.getShortName();

      if (name.startsWith(prefix))
        set.add(name.substring(prefix.length()));
    }

    return set;
  }

  /**
   * Ends because the set is finite; with set {"Hotfix-1", "Hotfix-2"} and postfix "Hotfix" it
   * tries -1 and -2, then returns "Hotfix-3".
   */
  private static String nextFreeName(String postfix, Set set)
  {
    for (var i = 1;; i++)
    {
      var next = postfix + "-" + i;

      if (!set.contains(next))
        return next;
    }
  }
}
