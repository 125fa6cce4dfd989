/*
 * Base hosting integration that keeps one RepositoryState per repository in a shared
 * ProviderStateStore and serves pull request rows, commit and line comments, menus and URLs from
 * it. refresh builds a fresh state through the abstract hooks, stores it under this object's lock,
 * then loads details outside the lock. Every query first checks that hosting is enabled and a
 * state exists, and returns empty, null or false otherwise. updateFeed, collectEntries, applyState
 * and remapEntries turn the state's pull requests into entries of branch rows and of a separate
 * pull request group, reusing earlier item objects where the pull request is the same. Comment
 * edit, reply and delete requests go through openCommentEditor or a scheduled job, which build the
 * concrete operations from getCommentActions().
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply hosting-specific lookups, state creation, entry creation and comment actions;
 * the final methods here route every request through the state stored for the repository.
 */
public abstract class AbstractHostingProvider implements PullRequestProvider, CommentProvider {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.hosting");

  /**
   * One shared shortener, used by paintBriefItem to cut comment text so it fits next to the author
   * and date.
   */
  private static final TextShortener textFitter = TextShortener.INSTANCE;

  final @NotNull String providerName;
  final @NotNull ServiceHub appContext;
  /**
   * UI services that give the main window and the job manager to dialogs, actions and the delete
   * job.
   */
  final UiContext services;

  private final UsageContext usageTracker;
  private final @NotNull HostingAccount account;
  private final ChangeDispatcher changeNotifier = new ChangeDispatcher();
  private final @NotNull HostingTerminology terminology;
  /**
   * Folder returned by getFolder only for commentGroup, so both describe the same pull request
   * group.
   */
  private final GraphFolder pullRequestsRoot;
  /**
   * Log group that holds pull request items not attached to any branch row; addToLayer adds it
   * only when the state has pull requests.
   */
  private final SimpleLogGroup commentGroup;
  /**
   * When false, canAddComment allows comments only on the RIGHT side of a diff.
   */
  private final boolean leftCommentsEnabled;

  /**
   * Keyed by repository and provider, so several providers can each keep their own state for the
   * same repository. Reads and writes here happen under this object's lock.
   */
  private final @NotNull ProviderStateStore repositoryStates;

  /**
   * Keys are Pair(repository root, commit ref) and values are ResponseTransform objects, so
   * repeated createPullRequest calls for the same pair reuse one transform.
   */
  private final @NotNull Map actionCache = new HashMap();
  /**
   * Prefix of every usage counter written by logUsage.
   */
  private final @NotNull String logPrefix;

  /** Draft text of the last edited comment, together with the id of that comment. */
  volatile CacheKey draftCache;

  /**
   * Passed to creators, close, fetch and comment actions. It is not volatile or guarded, so
   * setCommentMode changes are read by the next action built.
   */
  CommentMode commentMode = CommentMode.DEFAULT;

  protected AbstractHostingProvider(
      @NotNull String providerName,
      @NotNull HostingAccount account,
      @NotNull HostingTerminology terminology,
      @NotNull ProviderStateStore repositoryStates,
      @NotNull ServiceHub appContext,
      @NotNull UiContext services,
      @NotNull UsageContext usageTracker,
      boolean leftCommentsEnabled,
      String logPrefix) {
    this.providerName = providerName;
    this.account = account;
    // Both the group and the folder take their title from the plural term; the group sorts just
    // after LogGroupOrder.BASE.
    this.commentGroup = new SimpleLogGroup(terminology.getPluralName(), LogGroupOrder.BASE + 1, null);
    this.pullRequestsRoot = GraphFolder.create(terminology.getPluralName(), "pull-requests://", true);
    this.repositoryStates = repositoryStates;
    this.appContext = appContext;
    this.services = services;
    this.terminology = terminology;
    this.usageTracker = usageTracker;
    this.leftCommentsEnabled = leftCommentsEnabled;
    this.logPrefix = logPrefix;
  }

  /**
   * Returns a Url pointing to given commit in context of its binding.
   */
  protected abstract @NotNull RemoteUrl createCommitUrl(@NotNull ItemBinding binding, @NotNull CommitId commitId);

  /**
   * Declared for subclasses; no method shown in this class calls it.
   */
  protected abstract boolean isSourceSupported(@NotNull AbstractSourceRef sourceRef);

  /**
   * Returns the hosted repository for the given source, or null if this provider does not host it.
   */
  protected abstract @Nullable HostedRepository findHostedRepository(@NotNull ContentSource source);

  /**
   * Creates the repository state for a source.
   */
  protected abstract RepositoryState createRepositoryState(@NotNull HostedRepository hostedRepository, @NotNull ContentSource source, @NotNull HostingAccount account, @Nullable RepositoryState previousState);

  /**
   * previousEntries lets subclasses reuse entries from an earlier run, for example through
   * addLogEntry; metadataMap maps each key to its entry.
   */
  protected abstract List createLogEntries(@NotNull RepositoryState repositoryState, @NotNull Map previousEntries, @NotNull Set metadata, @NotNull Map metadataMap, @NotNull CommitGraph repositoryCommits);

  /**
   * Called by collectEntries, once per branch with that branch's open pull requests and once with
   * all active pull requests; the second result is cast to IncomingPullRequestItem elements.
   */
  protected abstract List createPullRequestEntries(Set pullRequests, @NotNull HostingAccount account);

  /**
   * Runs from refresh outside this object's lock, after the new state is stored and initialized,
   * so it may take long without blocking readers.
   */
  protected abstract void loadDetails(@NotNull RepositoryState repositoryState, @NotNull RefreshContext data, @NotNull ProgressController progressController);

  protected abstract boolean canReplyToComment(@NotNull HostedComment comment);

  protected abstract boolean canEditComment(@NotNull HostedComment comment);

  protected abstract @Nullable MenuAction createPullRequestMenuAction(@NotNull PullRequest pullRequest, @NotNull ContentSource source);

  protected abstract boolean isManageable(@NotNull PullRequest pullRequest);

  protected abstract @NotNull CommentActionFactory getCommentActions();

  protected abstract PullRequestCreation createPullRequestAction(@NotNull RepositoryState repositoryState, boolean makeDraftPr, @Nullable Set currentCommitLocal, @NotNull ContainerSettings containerSettings, @NotNull CreationMode creationMode, @NotNull ServiceHub appContext, @NotNull WindowContainer windowContainer);

  /**
   * Adds a comment for the given commit.
   */
  protected abstract boolean addCommitComment(@NotNull Repository repository, @NotNull CommitId commitId, @NotNull RepositoryState repositoryState);

  /**
   * Called on every createPullRequest with the current commentMode, so a mode change takes effect
   * on the next creation.
   */
  protected abstract @NotNull PullRequestCreator createPullRequestCreator(@NotNull CommentMode mode, @NotNull ServiceHub appContext, @NotNull UiContext services);

  /**
   * Matches each pull request head against the hash through LocalPullRequest.matchesCommit. No
   * match gives null; more than one match fails the state check instead of choosing one.
   */
  public static @Nullable PullRequest findPullRequestForCommit(@NotNull RepositoryState repositoryState, @NotNull String commitHash) {
    // A state that has not loaded its pull requests yet returns null here, which is treated as no
    // match.
    Set prs = repositoryState.getPullRequests();
    if (prs == null) return null;
    Set<PullRequest> matches = new HashSet<>();
    for (PullRequest comput : (Set<PullRequest>) prs) {
      if (LocalPullRequest.matchesCommit(comput.getInfo().getHead(), commitHash)) {
        matches.add(comput);
      }
    }

    if (matches.size() > 0) {
      Preconditions.checkState(matches.size() == 1);
      return matches.iterator().next();
    } else {
      return null;
    }
  }

  /**
   * Returns the branch-browser entry for the given branch, preferring a single local branch
   * that tracks its remote ref.
   */
  public static @Nullable BranchEntry getBranchEntry(
      @NotNull BranchRef info, @NotNull Map allComments, @NotNull RemoteInfo remoteInfo) {
    // The lookup uses the remote ref that the branch resolves to, not the branch name itself;
    // without one there is nothing to look up.
    Ref name = BranchRef.getRemoteRef(info, remoteInfo);
    if (name == null) {
      LOG.warn("No remote entry found for " + info);
      return null;
    }

    // First choice: the row of the only local branch that tracks this remote ref. Null here means
    // no local branch tracks it or several do.
    BranchEntry branchBrowser = findBranchEntry(name, allComments, remoteInfo);

    if (branchBrowser != null) return branchBrowser;

    // Fallback: a row keyed directly by the remote ref, for example a remote branch shown in the
    // browser.
    branchBrowser = (BranchEntry) allComments.get(name);

    if (branchBrowser != null) return branchBrowser;

    LOG.warn("No branch-browser entry found for " + info);
    return null;
  }

  @Override
  public final @NotNull CommentProvider forRepository(@NotNull Repository repository) {
    // State is kept per repository in repositoryStates, so the same instance serves every
    // repository.
    return this;
  }

  @Override
  public final boolean hasState(@NotNull Repository repository) {
    RepositoryState state = repositoryStates.get(repository, this);
    // A stored state is not enough; it must also report itself available.
    return state != null && state.isAvailable();
  }

  @Override
  public final boolean prepareCommitMessage(@NotNull CommitMessageContext data, boolean resolveComments) {
    // The incoming flag is narrowed by each condition: hosting must be enabled and this provider
    // must host the commit's repository and branch.
    resolveComments &= appContext.getHostingSettings().isEnabled();
    ContentSource source = ContentSource.fromSource(data.getRepositoryInfo(), data.getCommitInfo().getBranch());
    resolveComments &= findHostedRepository(source) != null;

    RepositoryState repositoryState = getEnabledState(source.getRepository());
    // The state is updated before it decorates the message. The return value does not depend on
    // whether a state exists, so true can come back without any decoration.
    if (resolveComments && repositoryState != null) {
      repositoryState.update();
      repositoryState.decorate(data);
    }

    return resolveComments;
  }

  /**
   * Refreshes the hosting state of the repository of the given data.
   */
  @Override
  public final boolean refresh(@NotNull RefreshContext data, @NotNull ProgressController progressController, boolean processed, boolean notFailed) throws HostingException, CancelledException, AuthenticationException, ConnectionException {
    ContentSource source = ContentSource.of(data.getRepositoryInfo());
    HostedRepository credentials = findHostedRepository(source);
    // Non-short-circuit & evaluates both sides; with hosting disabled or no hosted repository the
    // refresh reports failure even if the caller passed true.
    notFailed &= appContext.getHostingSettings().isEnabled() & credentials != null;

    RepositoryState nextRepositoryState;
    RepositoryState oldRepositoryState;
    // Reading the old state, creating the new one and storing it are done as one step under the
    // lock, so readers see either the old state or the complete new one.
    synchronized (this) {
      oldRepositoryState = repositoryStates.get(source.getRepository(), this);
      nextRepositoryState = credentials != null ? createRepositoryState(credentials, source, account, oldRepositoryState) : null;
      // Carrying over old data happens only for unprocessed refreshes where both states exist and
      // nothing failed; otherwise the new state starts empty.
      if (!processed && oldRepositoryState != null && nextRepositoryState != null && notFailed) {
        nextRepositoryState.copyFrom(oldRepositoryState);
      }

      if (nextRepositoryState != null) {
        logUsage("refresh");

        // Replacing the stored state makes the old object stale, and stateChanged then ignores
        // notifications from it.
        repositoryStates.put(source.getRepository(), this, nextRepositoryState);

        nextRepositoryState.setProvider(this);
      } else {
        // Storing null clears any earlier state, so isEnabled and getState return nothing for this
        // repository until a later refresh finds a hosted repository.
        repositoryStates.put(source.getRepository(), this, null);
      }
    }

    // Initialization and detail loading run outside the lock, so other threads may already see the
    // stored state before it has remotes or details.
    if (nextRepositoryState != null) {
      nextRepositoryState.initialize(data.getRepositoryInfo().getConfig().getRemotes(), progressController.getMonitor());
      loadDetails(nextRepositoryState, data, progressController);

      Set prs = nextRepositoryState.getPullRequests();
      if (prs != null && prs.size() > 0) {
        logUsage("refresh.prs");
      }

      Set comments = nextRepositoryState.getComments();
      if (comments != null && comments.size() > 0) {
        logUsage("refresh.comments");
      }
    }
    // Returns the narrowed flag, not whether a state was created.
    return notFailed;
  }

  @Override
  public final @NotNull List getLogEntries(@NotNull Repository repository, @NotNull Set metadata,
                                           @NotNull CommitGraph repositoryCommits, @NotNull Set source) {
    RepositoryState repositoryState;
    synchronized (this) {
      // Only the state lookup is synchronized; the entries are built from the fetched reference
      // after the lock is released.
      repositoryState = repositoryStates.get(repository, this);
    }

    // Parse commits only if the whole thing is configured
    if (repositoryState == null) {
      return Collections.emptyList();
    }
    if (!isEnabled(repository)) {
      return Collections.emptyList();
    }

    // Builds key to entry from the given entries; if two entries share a key, the one iterated
    // last wins.
    Map metadataMap = new HashMap();
    for (LogEntry metadatum : (Set<LogEntry>) source) {
      metadataMap.put(metadatum.getKey(), metadatum);
    }

    return createLogEntries(repositoryState, repositoryState.getPreviousEntries(), metadata, metadataMap, repositoryCommits);
  }

  /**
   * Updates the entries of the given feed with the pull requests of its repository.
   */
  @Override
  public final void updateFeed(@NotNull LogFeed feed) {
    // Must run on a background thread; the assertion fails otherwise.
    Threads.assertBackgroundThread();
    Repository repository = feed.getRepository();
    RepositoryState repositoryState;
    synchronized (this) {
      repositoryState = repositoryStates.get(repository, this);
    }
    // A null state still goes through applyState, which then clears the group and every branch row
    // of pull request entries.
    applyState(feed, repositoryState);
  }

  /**
   * Returns the pull requests folder for this provider's log group.
   */
  @Override
  public final @Nullable GraphFolder getFolder(@NotNull Repository repository, @NotNull LogGroup otherGroup) {
    // Compared by identity, so only the group this instance created maps to its folder.
    if (otherGroup == commentGroup) {
      return pullRequestsRoot;
    } else {
      return null;
    }
  }

  /**
   * Returns icon to be used for given pull request entry or null for default.
   */
  @Override
  public final @Nullable IconDescriptor getIcon(@NotNull Repository t, @NotNull LogEntry entry) {
    if (entry instanceof PullRequestLogEntry) {
      PullRequestLogEntry pullRequestLog = (PullRequestLogEntry) entry;

      LocalPullRequest info = pullRequestLog.getLocalPullRequest();

      // The icon depends only on the head of the local pull request.
      return PullRequestIcons.getIcon(info.getHead());
    }

    return null;
  }

  /**
   * Adds the pull request group and the pull request entries to the layer.
   */
  @Override
  public final void addToLayer(@NotNull Repository t, @NotNull List metadata, @NotNull LogLayer layer) {
    if (!isEnabled(t)) return;

    // The group is added only when pull requests exist, under the lock so the state and its set
    // are read together.
    synchronized (this) {
      RepositoryState repositoryState = repositoryStates.get(t, this);
      if (repositoryState == null) return;

      Set prs = repositoryState.getPullRequests();
      if (prs != null && !prs.isEmpty()) {
        layer.addGroup(commentGroup);
      }
    }

    // Entries are added outside the lock; only pull request entries are placed in the group,
    // others are skipped.
    for (LogEntry metadatum : (List<LogEntry>) metadata) {
      if (!(metadatum instanceof PullRequestLogEntry)) continue;

      layer.addEntry(commentGroup, metadatum);
    }
  }

  /**
   * Returns the row whose entry refers to the same pull request as the given entry, or null.
   */
  @Override
  public @Nullable LogRow findMatchingRow(
      @NotNull Repository t, @NotNull LogItem log, @NotNull Set active, @NotNull Set incoming) {
    PullRequest info;

    // Pairs the two kinds of rows for one pull request: a log entry looks for an incoming item row
    // and an incoming item looks for a log entry row, compared with Objects.equals on the
    // PullRequest.
    if (log instanceof PullRequestLogEntry) {
      PullRequestLogEntry metadata = (PullRequestLogEntry) log;
      PullRequestItem item = metadata.getPullRequestItem();
      // A log entry without an attached item gives a null pull request here.
      info = item != null ? item.getPullRequest() : null;

      for (LogRow l : (Set<LogRow>) active) {
        LogItem data = l.getEntry();

        if (data instanceof IncomingPullRequestItem) {
          if (Objects.equals(info, (((PullRequestItem) data)).getPullRequest())) {
            return l;
          }
        }
      }
    } else if (log instanceof IncomingPullRequestItem) {
      info = (((PullRequestItem) log)).getPullRequest();

      for (LogRow l : (Set<LogRow>) active) {
        if (l.getEntry() instanceof PullRequestLogEntry) {
          PullRequestLogEntry metadata = (PullRequestLogEntry) l.getEntry();
          PullRequestItem item = metadata.getPullRequestItem();
          PullRequest matchedInfo = item != null ? item.getPullRequest() : null;

          if (Objects.equals(info, matchedInfo)) {
            return l;
          }
        }
      }
    }

    return null;
  }

  @Override
  public final boolean handlesCommit(@NotNull Repository repository, @NotNull String commitHash) {
    // This provider never claims a commit as handled.
    return false;
  }

  @Override
  public final void addChangeListener(@NotNull ChangeListener listener) {
    this.changeNotifier.add(listener);
  }

  @Override
  public final void removeChangeListener(@NotNull ChangeListener listener) {
    this.changeNotifier.remove(listener);
  }

  /**
   * Lists all commit and line comments for given repository.
   */
  @Override
  public final synchronized @NotNull List getAllComments(@NotNull Repository repository) {
    // Runs under this object's lock, and also under the state's lock while both comment references
    // are read; the lists are copied after that lock is released.
    RepositoryState repositoryState = getEnabledState(repository);
    if (repositoryState == null) {
      return Collections.emptyList();
    }

    Map adds;
    CommentIndex deletes;
    synchronized (repositoryState) {
      adds = repositoryState.getCommitComments();
      deletes = repositoryState.getLineComments();
    }

    List result = new ArrayList<>();

    // Commit-level comments come first, then line comments per commit and line with Side.BOTH, so
    // both diff sides are included.
    if (adds != null) {
      for (CommitId commitId : (Set<CommitId>) adds.keySet()) {
        result.addAll((Collection) adds.get(commitId));
      }
    }
    if (deletes != null) {
      for (CommitId commitId : (Set<CommitId>) deletes.getCommits()) {
        for (LinePosition line : (Set<LinePosition>) deletes.getLines(commitId)) {
          result.addAll(deletes.getComments(commitId, line, Side.BOTH));
        }
      }
    }

    return result;
  }

  /**
   * Lists tooltips for comments of given commit.
   */
  @Override
  public final synchronized @NotNull List getTooltips(@NotNull Repository repository,
                                                      @NotNull CommitId commitId) {
    // Each commit comment becomes its own tooltip entry, and all line comments of the commit are
    // folded into one CommentsTooltip placed last. With no line comments nothing is appended.
    List tooltips = new ArrayList<>(getCommitComments(repository, commitId));
    List comments = getLineComments(repository, commitId);
    if (comments.size() > 0) {
      tooltips.add(new CommentsTooltip(comments));
    }

    return tooltips;
  }

  /**
   * Renders the commit comments of the given commit.
   */
  @Override
  public final synchronized void renderTooltip(@NotNull Repository repository, @NotNull CommitId commitId,
                                               @NotNull TableCell c) {
    List tooltips = getCommitComments(repository, commitId);
    if (tooltips.isEmpty()) return;

    // Each header is written at level 2; the body follows at level 1 only when appendHeader
    // returns true.
    for (TooltipEntry tooltip : (List<TooltipEntry>) tooltips) {
      c.setLevel(2);
      if (TooltipRenderer.appendHeader(tooltip, c, appContext.getDateSettings().getDateFormat(), com.syntevo.norterex.S.COMMENT_ICON, com.syntevo.norterex.S.COMMENT_ICON_DISABLED)
          ) {
        c.setLevel(1);
        tooltip.appendTo(c);
      }
    }
  }

  /**
   * Gathers the comments of every commented line of the commit, for both sides; a state without a
   * line index gives an empty list.
   */
  public final synchronized @NotNull List getLineComments(@NotNull Repository repository,
                                                          @NotNull CommitId commitId) {
    RepositoryState repositoryState = getEnabledState(repository);
    if (repositoryState == null) {
      return Collections.emptyList();
    }

    CommentIndex comments = repositoryState.getLineComments();
    if (comments == null) {
      return Collections.emptyList();
    }

    List result = new ArrayList<>();
    for (LinePosition line : (Set<LinePosition>) comments.getLines(commitId)) {
      result.addAll(comments.getComments(commitId, line, Side.BOTH));
    }

    return result;
  }

  /**
   * Opens the editor for the given comment if it can be edited.
   */
  @Override
  public final boolean editComment(@NotNull Repository repository, @NotNull CommentItem comment) {
    if (!isEnabled(repository)) return false;

    // The enabled check is repeated inside editIfEditable through getEnabledState.
    return editIfEditable(repository, (Object) comment);
  }

  @Override
  public final boolean canReply(@NotNull Repository repository, @NotNull CommentItem comment) {
    if (!isEnabled(repository)) return false;

    // Only comments that come from the hosting service can be answered; any other item type gives
    // false.
    if (comment instanceof RemoteCommentItem) {
      RemoteCommentItem remoteComment = (RemoteCommentItem) comment;
      return canReplyToComment(remoteComment.getComment());
    }

    return false;
  }

  @Override
  public final boolean replyToComment(@NotNull Repository repository, @NotNull CommentItem comment) {
    if (!isEnabled(repository)) return false;

    if (comment instanceof RemoteCommentItem) {
      RemoteCommentItem remoteComment = (RemoteCommentItem) comment;
      // The state is needed for its source, which the reply dialog uses to send the reply.
      RepositoryState repositoryState = getEnabledState(repository);
      if (repositoryState == null) return false;

      openReplyDialog(remoteComment.getComment(), repositoryState.getSource());
      return true;
    }

    return false;
  }

  @Override
  public final boolean deleteComments(@NotNull Repository repository, @NotNull List comments) {
    if (!isEnabled(repository)) return false;

    // Items that are not remote comments are dropped silently.
    List<RemoteCommentItem> removes = new ArrayList<>();
    for (CommentItem comment : (List<CommentItem>) comments) {
      if (comment instanceof RemoteCommentItem) {
        removes.add((RemoteCommentItem) comment);
      }
    }
    // An empty selection still reports success, but no job is scheduled.
    if (removes.isEmpty()) return true;

    removeComments(repository, removes);
    return true;
  }

  /**
   * Adds a comment for given commit.
   */
  @Override
  public final boolean createCommitComment(@NotNull Repository repository, @NotNull CommitId commitId) {
    RepositoryState repositoryState = getEnabledState(repository);
    if (repositoryState == null) return false;

    // The usage counter is written before the subclass adds the comment, so it also counts
    // attempts that fail.
    logUsage("comment.create.commit");

    return addCommitComment(repository, commitId, repositoryState);
  }

  /**
   * Returns the comment actions for the given commit.
   */
  @Override
  public final @NotNull List getCommitActions(@NotNull Repository repository,
                                              @NotNull GraphCommit commit) {
    RepositoryState repositoryState = getEnabledState(repository);
    // A commit without an id cannot carry comments, so no action is offered.
    CommitId commitId = (CommitId) commit.getCommitId();
    if (repositoryState == null || commitId == null) {
      return Collections.emptyList();
    }

    // Per the debug message in canAddComment, a page limit of 0 is one way this can be false; then
    // no action is offered.
    if (!repositoryState.areCommentsEnabled()) {
      return Collections.emptyList();
    }

    // Always at most one action, whose label includes the provider name.
    List result =
        Collections.singletonList(
            new AddCommitCommentAction(
                this,
                Labels.get("Add " + providerName + " Comment"),
                repositoryState,
                commitId));
    return result;
  }

  /**
   * Returns comments for given diff location.
   */
  @Override
  public final synchronized @NotNull List getComments(
      @NotNull DiffLocation comment, @NotNull Side side) {
    RepositoryState repositoryState = getEnabledState(comment.getRepository());
    if (repositoryState == null) {
      return Collections.emptyList();
    }

    // Comments are looked up by the target commit, the line and the requested side; a missing
    // index or target gives an empty list.
    CommentIndex deletes = repositoryState.getLineComments();
    if (deletes == null) {
      return Collections.emptyList();
    }
    DiffTarget target = comment.getTarget();
    if (target == null) {
      return Collections.emptyList();
    }

    return deletes.getComments(target.getCommitId(), comment.getLine(), side);
  }

  /**
   * Adds the edit, reply and delete actions for a comment item.
   */
  @Override
  public final boolean addBriefItemActions(
      @NotNull ContentSource source,
      @NotNull BriefItem item,
      @NotNull ActionMenu menu) {
    // Returns true only when edit and delete actions were added, that is for comment items whose
    // comment the subclass allows to edit.
    if (!isEnabled(source.getRepository())) return false;

    if (item instanceof CommentBriefItem) {
      final CommentBriefItem pullRequestBriefRefComment = (CommentBriefItem) item;
      // A comment that cannot be edited gets no reply or delete action either.
      if (!canEditComment(pullRequestBriefRefComment.getComment())) return false;

      MenuAction deleteAction =
          new EditCommentAction(
              this,
              Labels.get("Edit Comment"),
              pullRequestBriefRefComment,
              source);
      // The edit action is added in every case but is enabled only when the item reports itself
      // editable.
      deleteAction.setEnabled(pullRequestBriefRefComment.isEditable());
      menu.add(deleteAction);

      final HostedComment comment = pullRequestBriefRefComment.getComment();

      if (canReplyToComment(comment)) {
        menu.add(
            new ReplyCommentAction(
                this,
                Labels.get("Reply Comment"),
                comment,
                source));
      }

      // Delete is always added once the edit check has passed, whether or not a reply is possible.
      menu.add(
          new DeleteCommentAction(
              this,
              Labels.get("Delete Comment"),
              pullRequestBriefRefComment,
              source));

      return true;
    }

    return false;
  }

  /**
   * Renders brief item to a given region. Replies are indented to the right.
   */
  @Override
  public final boolean paintBriefItem(
      @NotNull Repository repository,
      int x,
      int y,
      int charHeight,
      BriefItem item,
      org.eclipse.swt.graphics.GC gc,
      ColorProfile profile) {
    if (!isEnabled(repository)) {
      return false;
    }

    if (item instanceof CommentBriefItem) {
      final CommentBriefItem briefRefEntry = (CommentBriefItem) item;
      final HostedComment comment = briefRefEntry.getComment();

      Color color = profile.getColor("comment.textForeground");

      // A null text becomes empty, and line breaks become spaces, so the comment fits on one
      // painted line.
      String text = Strings.nullToEmpty(comment.getText());
      text = text.replace("\n", " ");
      if (comment.isPending()) {
        text = "(pending) " + text;
      }
      String author = comment.getAuthor().getName();
      String date = appContext.getDateSettings().getDateFormat().format(comment.getDate());
      String authorAndDate = author + " at " + date;

      // The author and date are measured first; the comment text is shortened to charHeight minus
      // that width minus 20 pixels. For example, with 400 and a 120 pixel label the text gets 260
      // pixels.
      int width = gc.textExtent(authorAndDate).x;
      text = textFitter.shorten(text, charHeight - width - 20, gc);
      gc.setForeground(Preconditions.checkNotNull(color));
      // The text is shifted right by getIndent, 20 pixels per reply level, and the author and date
      // end at x plus charHeight.
      gc.drawString(text, x + getIndent(briefRefEntry), y, true);
      gc.drawString(authorAndDate, x + charHeight - width, y, true);

      return true;
    }

    return false;
  }

  /**
   * Opens the editor for the given item if it is an editable comment.
   */
  @Override
  public final boolean editBriefItem(
      @NotNull ContentSource source, @NotNull BriefItem item) {
    if (!isEnabled(source.getRepository())) return false;
    return editIfEditable(source.getRepository(), item);
  }

  /**
   * Adds an action to create a comment for given diff location.
   */
  @Override
  public final boolean addPreviewCreateAction(
      @NotNull ContentSource source,
      @NotNull Object changes,
      int line,
      int handle,
      @NotNull ActionMenu menu,
      boolean fileEditor) {
    LOG.debug("Check addPreviewCreateAction for " + providerName);
    RepositoryState repositoryState = getEnabledState(source.getRepository());
    if (repositoryState == null) {
      LOG.debug("  disabled (no configuration found)");
      return false;
    }
    LOG.debug("  enabled");

    // The changes object is expected to be a DiffLocation; any other type fails this cast.
    DiffLocation internalChanges = (DiffLocation) changes;
    WindowContainer mainWindowContainer = services.getMainWindow();

    DiffTarget target = internalChanges.getTarget();
    if (target == null) return false;
    CommitId commitId = target.getCommitId();
    LinePosition entry = internalChanges.getLine();

    // A line comment needs a pull request containing the commit; without one no action is added
    // and false is returned.
    PullRequest pullRequest = RepositoryState.findPullRequest(commitId, repositoryState);
    if (pullRequest == null) return false;

    menu.add(
        new AddLineCommentAction(
            this,
            Labels.get("Add " + providerName + " Comment"),
            repositoryState,
            mainWindowContainer,
            pullRequest,
            source,
            commitId,
            entry,
            line,
            fileEditor,
            handle));
    return true;
  }

  @Override
  public final boolean canAddComment(@NotNull Repository repository, @NotNull Side side) {
    RepositoryState repositoryState = getEnabledState(repository);
    if (repositoryState == null) {
      LOG.debug("  disabled (no configuration found)");
      return false;
    }
    if (!repositoryState.areCommentsEnabled()) {
      LOG.debug(
          "  state present, but comments are not enabled: is the pullRequestCommentPageLimit set to 0?");
      return false;
    }

    // Only LEFT and RIGHT are accepted here; any other side fails the state check instead of
    // returning false.
    Preconditions.checkState(side == Side.LEFT || side == Side.RIGHT);
    // The right side is always allowed; the left side only when the provider enables left
    // comments.
    return isEnabled(repository)
        && (side == Side.RIGHT || leftCommentsEnabled && side == Side.LEFT);
  }

  @Override
  public final boolean canCreatePullRequest(
      @NotNull Repository repository,
      @NotNull Ref commitName,
      @Nullable Ref branchName) {
    RepositoryState repositoryState = getEnabledState(repository);
    if (repositoryState == null || branchName == null) return false;
    RefName simpleBranch = branchName.getBranchName();
    if (simpleBranch == null) return false;
    // A pull request can be created only when the branch has a binding in the hosted repository.
    // The commit ref is not checked here.
    return HostedRepository.findBinding(repositoryState.getHostedRepository(), simpleBranch) != null;
  }

  @Override
  public final boolean createPullRequest(
      @NotNull ContentSource source,
      @NotNull Ref commitName,
      @Nullable Ref branchName) {
    if (!isEnabled(source.getRepository())) return false;

    // Counted before the creator runs, so attempts that end early are counted too.
    logUsage("pr.create");

    // One ResponseTransform exists per repository root and commit ref; it is created on first use
    // and reused by later calls for the same pair.
    ResponseTransform response =
        (ResponseTransform)
            actionCache.computeIfAbsent(
                new Pair(source.getRepository().getRoot(), commitName),
                new Function() {
                  @Override
                  public Object apply(Object bt) {
                    return new ResponseTransform();
                  }
                });
    return createPullRequestCreator(commentMode, appContext, services)
        .create(source, commitName, Preconditions.checkNotNull(branchName), response);
  }

  /**
   * Returns the actions for a pull request graph ref of this provider.
   */
  @Override
  public final @Nullable List getGraphActions(@NotNull ContentSource source,
                                              @NotNull GraphCommit commit) {
    RepositoryState repositoryState = getEnabledState(source.getRepository());
    // Null means no state; an empty list means a pull request ref of this provider whose pull
    // request is no longer in the state.
    if (repositoryState == null) return null;
    List actions = new ArrayList();
    GraphRef graphRef = commit.getGraphRef();

    if (graphRef instanceof PullRequestGraphRef) {
      PullRequestGraphRef remotePullRequest = (PullRequestGraphRef) graphRef;
      // Refs of other providers are left to them, so this returns null for them.
      if (remotePullRequest.getProvider() == this) {

        Ref commitName = remotePullRequest.getRef();
        PullRequest pullRequest = findPullRequest(source.getRepository(), this, commitName);
        if (pullRequest == null) return actions;

        MenuAction delete = createPullRequestMenuAction(pullRequest, source);

        if (delete != null) {
          actions.add(delete);
        }

        LocalPullRequest local = repositoryState.getLocalPullRequest(pullRequest);
        // When a local copy exists, a null element is put between the provider's action and the
        // close action, and a drop action is added after close.
        if (local != null) actions.add(null);
        actions.add(
            new ClosePullRequestAction(
                pullRequest,
                source,
                services,
                commentMode,
                appContext,
                getCommentActions(),
                terminology,
                () -> logUsage("pr.reject")));
        if (local != null) {
          actions.add(
              new DropLocalPullRequestAction(
                  Collections.singletonList(local),
                  source,
                  services,
                  terminology,
                  () -> logUsage("pr.dropLocal")));
        }

        return actions;
      }
    }

    return null;
  }

  @Override
  public final void fillContextMenu(
      @NotNull ContentSource source,
      @NotNull List refs,
      @NotNull ContextMenu actions,
      @NotNull ContextInfo cl) {
    if (!isEnabled(source.getRepository())) {
      return;
    }
    // Any selection other than exactly one entry, empty included, only offers dropping the local
    // pull requests of the selected pull request entries.
    if (refs.size() != 1) {
      // Drop the local pull requests of all selected entries
      List<LocalPullRequest> copies = new ArrayList<>();

      // Maps each entry to its local pull request, null for other types, and drops the nulls.
      copies =
          (List<LocalPullRequest>)
              refs.stream()
                  .map(
                      new Function() {
                        @Override
                        public Object apply(Object item) {
                          if ((item instanceof PullRequestLogEntry)) {
                            PullRequestLogEntry pullRequestLog = (PullRequestLogEntry) item;
                            return pullRequestLog.getLocalPullRequest();
                          }

                          return null;
                        }
                      })
                  .filter(
                      new Predicate() {
                        @Override
                        public boolean test(Object t) {
                          return t != null;
                        }
                      })
                  .collect(Collectors.toList());

      // With no pull request entries selected, nothing is added.
      if (copies.size() < 1) return;

      actions.add(
          new DropLocalPullRequestAction(
              copies, source, services, terminology, () -> logUsage("pr.dropLocal")));
      return;
    }
    LogItem metadata = (LogItem) refs.get(0);
    // A single incoming item without a local copy: fetch when active and fetchable, open in web,
    // then close when open. Unmanageable pull requests get no actions.
    if (metadata instanceof IncomingPullRequestItem) {
      PullRequest info = (((PullRequestItem) metadata)).getPullRequest();
      if (!isManageable(info)) return;
      if (info.getStatus().isActive() && PullRequestFetch.canFetch(info)) {
        actions.add(
            new FetchPullRequestAction(
                info,
                source,
                services,
                commentMode,
                terminology,
                () -> logUsage("pr.fetch")));
      }

      // Open in web
      addOpenInWebAction(actions, info);

      if (info.getStatus().isOpen()) {
        actions.addSeparator();

        actions.add(
            new ClosePullRequestAction(
                info,
                source,
                services,
                commentMode,
                appContext,
                getCommentActions(),
                terminology,
                () -> logUsage("pr.reject")));
      }
    } else if (metadata instanceof PullRequestLogEntry) {
      PullRequestLogEntry metadatum = (PullRequestLogEntry) metadata;
      PullRequestItem item = metadatum.getPullRequestItem();
      // A log entry whose attached item is incoming gets fetch, open in web and, if manageable and
      // active, the provider action and close.
      if (item instanceof IncomingPullRequestItem) {
        PullRequest info = item.getPullRequest();

        // Fetch is offered here only when the entry has a local branch, unlike the incoming case,
        // which requires an active status.
        if (metadatum.getLocalBranch() != null && PullRequestFetch.canFetch(info)) {
          actions.add(
              new FetchPullRequestAction(
                  info,
                  source,
                  services,
                  commentMode,
                  terminology,
                  () -> logUsage("pr.fetch")));
        }

        // Open in web
        addOpenInWebAction(actions, info);

        actions.addSeparator();

        if (isManageable(info)) {
          if (info.getStatus().isActive()) {
            MenuAction delete = createPullRequestMenuAction(info, source);
            if (delete != null) {
              actions.add(delete);
              actions.addSeparator();
            }

            actions.add(
                new ClosePullRequestAction(
                    info,
                    source,
                    services,
                    commentMode,
                    appContext,
                    getCommentActions(),
                    terminology,
                    () -> logUsage("pr.reject")));
          }
        }
      }

      // Every single pull request log entry can drop its local copy, whatever its item.
      actions.add(
          new DropLocalPullRequestAction(
              Collections.singletonList(metadatum.getLocalPullRequest()),
              source,
              services,
              terminology,
              () -> logUsage("pr.dropLocal")));
    }
  }

  @Override
  public final @Nullable String getCommitUrl(
      @NotNull Repository repository, @NotNull GraphCommit graphCommit, @NotNull Set locations) {
    RepositoryState state = getEnabledState(repository);
    if (state == null) return null;
    RemoteUrl url = null;

    // Walks the bindings; a later match replaces the URL unless a URL is already set and that
    // remote is not preferred.
    for (ItemBinding i : (List<ItemBinding>) state.getHostedRepository().getBindings()) {
      Remote remote = i.getRemote();
      // A binding is skipped when its remote contains none of the given locations, or when a URL
      // exists and this remote is not preferred.
      boolean stopForRemote =
          locations.stream().noneMatch(f -> remote.contains(f))
              || (url != null && !remote.isPreferred());

      if (stopForRemote) continue;
      GraphRef graphRef = graphCommit.getGraphRef();
      if (graphRef instanceof PullRequestGraphRef) {
        PullRequestGraphRef remotePullRequest = (PullRequestGraphRef) graphRef;
        RemoteUrl prUrl = remotePullRequest.getUrl();

        // For a pull request ref the pull request URL is taken first; a closed ref keeps it, an
        // open one is then replaced by the commit URL below.
        if (prUrl != null) {
          url = prUrl;
        }

        if (graphRef.isClosed()) {
          continue;
        }
      }

      CommitId commitId = (CommitId) graphCommit.getCommitId();
      if (commitId != null) {
        // The commit URL is built by the subclass; for example an open pull request ref with a
        // commit id ends with the commit URL, not the pull request URL.
        url = createCommitUrl(i, commitId);
      }
    }

    return url != null ? url.toString() : null;
  }

  /**
   * Comment creation/editing/replying base.
   */
  protected final void openCommentEditor(
      @NotNull Supplier editor,
      @Nullable HostedComment replyTarget,
      @Nullable PullRequest pullRequest,
      @NotNull ContentSource source,
      @NotNull String title,
      @NotNull CommentSubmitter content,
      @NotNull WindowContainer mainWindowContainer) {
    // Checks run only for a pull request: edit and reply pass null and skip them. A conflicting or
    // outdated local copy shows a dialog and no editor opens.
    if (pullRequest != null) {
      RepositoryState state = getState(source.getRepository());
      if (state == null) {
        LOG.warn("Invalid state");
        return;
      }
      PullRequestInfo info = pullRequest.getInfo();

      LocalPullRequest local = state.getLocalPullRequest(pullRequest);
      if (local == null) {
        LOG.warn("No local info found for pull request " + pullRequest.getInfo().getHead());
        return;
      }

      LocalPullRequestStatus difference = LocalPullRequest.compare(info, local);
      if (difference == LocalPullRequestStatus.conflicting) {
        Dialogs.showInfo(
            "sgPullRequestConflicting",
            "Conflicting " + terminology.getName(),
            "The " + terminology.getName() + " is conflicting.",
            "The " + terminology.getName() + " has to be fixed to become mergable.",
            false,
            mainWindowContainer);

        return;
      } else if (difference == LocalPullRequestStatus.outdated) {
        Dialogs.showInfo(
            "sgPullRequestLocallyOutdated",
            "Outdated " + terminology.getName(),
            "The " + terminology.getName() + " is locally outdated.",
            "You should re-fetch the " + terminology.getLowerCaseName() + " before, otherwise editing comments will most likely fail.",
            false,
            mainWindowContainer);

        return;
      } else {
        // Any status other than conflicting, outdated or null fails this check.
        Preconditions.checkState(difference == null);
      }
    }

    // The editor is created only after the checks pass, so no dialog is built for refused pull
    // requests.
    CommentEditor rs = (CommentEditor) editor.get();
    // The draft is reused only when its id equals the reply target id; two nulls match too, so a
    // draft of a new comment is offered to the next new comment.
    Long currentReplyId = replyTarget != null ? replyTarget.getId() : null;
    Long cachedReplyId = draftCache != null ? (Long) draftCache.first : null;
    // For example, a draft for comment 42 is restored when 42 is opened again; opening comment 7
    // shows comment 7's text instead, and with no target and no matching draft the text is null.
    String cachedContent =
        draftCache != null && Objects.equals(currentReplyId, cachedReplyId)
            ? (String) draftCache.second
            : replyTarget != null ? replyTarget.getText() : null;
    rs.setText(cachedContent);
    // The listener gets the text the editor started with, along with the submitter and the title.
    rs.setListener(
        new CommentEditorListener(
            this,
            replyTarget,
            rs,
            source,
            content,
            title,
            cachedContent));
  }

  /**
   * Returns an action that allows to create a pull request for given source with given settings.
   */
  public final @Nullable PullRequestCreation getPullRequestAction(@NotNull ContentSource source,
                                                                  boolean makeDraftPr,
                                                                  @Nullable Set currentCommitLocal,
                                                                  @NotNull ContainerSettings contanerSettings,
                                                                  @NotNull CreationMode creationMode,
                                                                  @NotNull ServiceHub appContext,
                                                                  @NotNull WindowContainer mainWindowForced) {
    RepositoryState repositoryState;
    // Unlike getState, this reads the store without checking the hosting setting.
    synchronized (this) {
      repositoryState = repositoryStates.get(source.getRepository(), this);
    }
    if (repositoryState == null) return null;

    return createPullRequestAction(
        repositoryState,
        makeDraftPr,
        currentCommitLocal,
        contanerSettings,
        creationMode,
        appContext,
        mainWindowForced);
  }

  protected final @NotNull ServiceHub getAppContext() {
    return this.appContext;
  }

  protected GraphFolder getPullRequestsRoot() {
    return pullRequestsRoot;
  }

  /**
   * Returns the state of the repository, or null if the hosting integration is disabled.
   */
  public final synchronized @Nullable RepositoryState getState(@NotNull Repository repository) {
    // Both the setting and the stored state must be present; this is the check behind isEnabled.
    if (!appContext.getHostingSettings().isEnabled()) {
      return null;
    }
    return repositoryStates.get(repository, this);
  }

  protected final List sortPullRequests(Collection candidates) {
    return Lists.sorted(
        candidates,
        new Comparator() {
          @Override
          public int compare(Object o1, Object o2) {
            PullRequest pr1 = (PullRequest) o1;
            PullRequest pr2 = (PullRequest) o2;
            PullRequestHead local1 = pr1.getInfo().getHead();
            PullRequestHead local2 = pr2.getInfo().getHead();
            // The head order comparison is negated, so that ranking is reversed; ties are broken
            // by the id number compared with the same helper, without negation.
            int order = -BooleanOrder.compare(local1.getOrder(), local2.getOrder());
            if (order != 0) return order;
            return BooleanOrder.compare((Comparable) local1.getId().getNumber(), (Comparable) local2.getId().getNumber());
          }
        });
  }

  protected final @NotNull Map getBranchComments(@NotNull Repository repository) {
    RepositoryState repositoryState = getState(repository);
    // With no state an empty map is returned instead of null.
    Map allComments = repositoryState != null ? repositoryState.getBranchComments() : Collections.emptyMap();

    return allComments;
  }

  /**
   * Notifies listeners if the given state is still the current one.
   */
  void stateChanged(RepositoryState state) {
    synchronized (this) {
      // Compared by identity: a state replaced by a later refresh, or cleared, no longer fires
      // change events.
      if (repositoryStates.get(state.getSource().getRepository(), this) != state) {
        // Ignore changes of stale states
        return;
      }
    }

    // Listeners are notified outside the lock, so they may call back into synchronized methods.
    this.changeNotifier.fireChanged(this);
  }

  public final void setCommentMode(@NotNull CommentMode mode) {
    this.commentMode = mode;
  }

  protected final boolean isEnabled(@NotNull Repository repository) {
    // True only when hosting is enabled and a state is stored for the repository.
    return getState(repository) != null;
  }

  /**
   * Same result as getState, plus a debug line when hosting is disabled in the settings.
   */
  protected final @Nullable RepositoryState getEnabledState(Repository repository) {
    if (!appContext.getHostingSettings().isEnabled()) {
      LOG.debug("Hosting provider integration disabled in Preferences");
      return null;
    }
    return getState(repository);
  }

  protected CommentMode getCommentMode() {
    return commentMode;
  }

  /**
   * Adds log entry only once for pull request.
   */
  protected final void addLogEntry(
      @NotNull PullRequestLogEntry pullRequestLog,
      @NotNull Set prs,
      @NotNull Map fromPreviousLog,
      @NotNull List prLogs) {
    // Reuse previous entries
    LogEntry old = (LogEntry) fromPreviousLog.get(pullRequestLog.getKey());
    // An old entry is reused only when it refers to the same local pull request and is not yet in
    // prs; the add call also records it, so it is reused at most once.
    if (old instanceof PullRequestLogEntry
        && Objects.equals((((PullRequestLogEntry) old)).getLocalPullRequest(), pullRequestLog.getLocalPullRequest())
        && prs.add(old)) {
      prLogs.add(old);
    } else {
      // Otherwise the newly built entry is used, also when the old one was already taken.
      prLogs.add(pullRequestLog);
    }
  }

  private void logUsage(String action) {
    // Each action increments two counters, for example with prefix p and action refresh,
    // provider.log.p.refresh and p.refresh.
    usageTracker.getUsageStatistics().count("provider.log." + logPrefix + "." + action);
    usageTracker.getUsageStatistics().count("" + logPrefix + "." + action);
  }

  /**
   * Adds an action to open the pull request in the browser.
   */
  private void addOpenInWebAction(@NotNull ContextMenu lg, PullRequest info) {
    String uri = info.getInfo().getWebUrl();
    // Pull requests without a web URL get no browser action.
    if (uri == null) {
      return;
    }
    lg.add(
        new OpenInBrowserAction(
            uri,
            () -> logUsage("pr.openInWeb")));
  }

  private void collectEntries(
      @NotNull List prs,
      @Nullable Set all,
      @Nullable RemoteInfo remoteInfo,
      @NotNull List comments,
      @NotNull List commentedPullRequestsLog,
      Map allComments) {
    // Without pull requests or remote info nothing is collected, so applyState then clears the
    // group and all branch rows.
    if (all == null || remoteInfo == null) {
      return;
    }

    // Indexes the branch rows by ref so getBranchEntry can find the row of each pull request's
    // source branch.
    Map index = new HashMap();
    for (BranchEntry b : (List<BranchEntry>) prs) {
      index.put(b.getRef(), b);
    }

    MultiMap branch2PRs = MultiMap.create();

    Set commentedIncoming = new HashSet();
    for (PullRequest pr : (Set<PullRequest>) all) {
      PullRequestInfo info = pr.getInfo();
      PullRequestStatus state = pr.getStatus();
      // Active pull requests become group or log entry items; open ones are also attached to the
      // row of their source branch, so one pull request can appear in both places.
      if (state.isActive()) {
        commentedIncoming.add(pr);
      }

      if (state.isOpen()) {
        BranchEntry b = getBranchEntry(info.getSourceBranch(), index, remoteInfo);
        if (b != null) {
          branch2PRs.put(b, pr);
        }
      }
    }

    for (BranchEntry branch : (Set<BranchEntry>) branch2PRs.keySet()) {
      List dest = new ArrayList<>();

      // allComments comes in empty from applyState, so in that path each branch list holds only
      // the newly created entries.
      List previous = (List) allComments.get(branch);
      if (previous != null) {
        dest.addAll(previous);
      }

      Set branchesPullRequests = branch2PRs.get(branch);
      dest.addAll(createPullRequestEntries(branchesPullRequests, account));

      allComments.put(branch, dest);
    }

    Map flatten = new HashMap();
    for (LogEntry log : (List<LogEntry>) comments) {
      if (!(log instanceof PullRequestLogEntry)) continue;
      PullRequestLogEntry currPullRequest = (PullRequestLogEntry) log;

      // Every pull request log entry first loses its item, so entries whose pull request is no
      // longer active stay without one.
      currPullRequest.setPullRequestItem((PullRequestItem) null);

      // Entries are keyed by their local head; entries with a null key cannot receive an item.
      String key = LocalPullRequest.getKey(currPullRequest.getLocalPullRequest().getHead());
      if (key != null) {
        flatten.put(key, currPullRequest);
      }
    }

    for (IncomingPullRequestItem comment : (List<IncomingPullRequestItem>) createPullRequestEntries(commentedIncoming, account)) {
      PullRequestLogEntry old = (PullRequestLogEntry) flatten.get(LocalPullRequest.getKey(comment.getPullRequest().getInfo().getHead()));
      // An active pull request with a matching log entry is attached to it; otherwise it becomes a
      // separate item in the pull request group.
      if (old != null) {
        old.setPullRequestItem(comment);
      } else {
        commentedPullRequestsLog.add(comment);
      }
    }
  }

  private void applyState(@Nullable LogFeed feed, @Nullable RepositoryState repositoryState) {
    Set prs = null;
    RemoteInfo remote = null;
    if (repositoryState != null) {
      prs = repositoryState.getPullRequests();
      remote = repositoryState.getRemoteInfo();
    }

    List logs = feed != null ? feed.getBranchEntries() : Collections.emptyList();
    List comments = feed != null ? feed.getLogEntries() : Collections.emptyList();
    List commentedPullRequestsLog = new ArrayList();
    Map allComments = new HashMap();

    collectEntries(logs, prs, remote, comments, commentedPullRequestsLog, allComments);

    // The group's new items are remapped against its current items, so pull requests already shown
    // keep their item objects.
    commentGroup.setEntries(remapEntries(commentedPullRequestsLog, commentGroup.getEntries(), account));

    for (BranchEntry metadata : (List<BranchEntry>) logs) {
      List metadataComments = (List) allComments.get(metadata);

      // Rows without pull requests get an empty list, so stale entries are removed.
      metadata.setEntries(
          metadataComments != null
              ? remapEntries(metadataComments, metadata.getEntries(), account)
              : Collections.emptyList());
    }
  }

  /**
   * Returns comments associated to given commit.
   */
  private @NotNull List getCommitComments(@NotNull Repository repository,
                                          @NotNull CommitId commitId) {
    RepositoryState repositoryState = getEnabledState(repository);
    if (repositoryState == null) {
      return Collections.emptyList();
    }

    Map adds = repositoryState.getCommitComments();
    if (adds == null) {
      return Collections.emptyList();
    }

    // Unknown commits give an empty list; known ones give a read-only view of the state's list,
    // not a copy.
    List result = (List) adds.get(commitId);
    if (result == null) {
      return Collections.emptyList();
    }

    return Collections.unmodifiableList(result);
  }

  final void removeComments(@NotNull Repository repository, List comments) {
    RepositoryState state = getEnabledState(repository);
    if (state == null) return;

    // Group the comments to delete by their source ref
    MultiMap comments2Delete = MultiMap.create();
    for (RemoteCommentItem comment : (List<RemoteCommentItem>) comments) {
      HostedComment main = comment.getComment();
      comments2Delete.put(main.getSourceRef(), main);
    }

    logUsage("comment.delete");

    CommentActionFactory actions = getCommentActions();

    services
        .getJobManager()
        .schedule(
            new DeleteCommentsJob(
                state.getSource(),
                comments2Delete.keySet(),
                commentMode,
                services.getMainWindow(),
                (contentSource, ref, target, command, any, options, progressMonitor, lineListener, c) -> {
                  for (HostedComment comment2Delete : (Set<HostedComment>) comments2Delete.get(ref)) {
                    actions
                        .createDelete(
                            comment2Delete,
                            contentSource,
                            ref,
                            commentMode,
                            services.getMainWindow())
                        .run(
                            contentSource,
                            ref,
                            target,
                            command,
                            any,
                            options,
                            ProgressMonitor.NONE,
                            LineListener.NONE,
                            c);
                  }
                }),
            new JobTitle("Delete Comment"));
  }

  /**
   * Opens the editor for an editable remote comment.
   */
  private boolean editIfEditable(@NotNull Repository repository, Object item) {
    if (item instanceof RemoteCommentItem) {
      RemoteCommentItem remoteComment = (RemoteCommentItem) item;

      // Both the subclass rule and the item's own editable flag must allow editing.
      if (canEditComment(remoteComment.getComment())
          && remoteComment.isEditable()) {

        RepositoryState repositoryState = getEnabledState(repository);
        if (repositoryState == null) return false;

        openEditDialog(remoteComment.getComment(), repositoryState.getSource());

        return true;
      }
    }

    return false;
  }

  private void openEditDialog(
      final HostedComment comment, final ContentSource source) {
    // The usage counter is written before the dialog opens, so cancelled edits are counted too.
    logUsage("comment.edit");

    final WindowContainer mainWindowContainer = services.getMainWindow();
    AbstractSourceRef location = comment.getSourceRef();

    // The dialog is created lazily, only after openCommentEditor's checks pass.
    Supplier editor =
        new Supplier() {
          @Override
          public Object get() {
            return CommentEditor.createEditDialog(
                Collections.singletonList(location),
                providerName,
                appContext.getSettings().getEditor().getConfiguration(),
                mainWindowContainer);
          }
        };

    // The edited comment is passed as the target, so its text, or a matching draft, fills the
    // editor, and the submitted text becomes an edit operation.
    openCommentEditor(
        editor,
        comment,
        null,
        source,
        "Edit Comment",
        (ref, text, contentSource, ip) ->
            getCommentActions()
                .createEdit(
                    comment,
                    text,
                    contentSource,
                    ref,
                    commentMode,
                    mainWindowContainer),
        mainWindowContainer);
  }

  private void openReplyDialog(
      final HostedComment comment, final ContentSource source) {
    logUsage("comment.reply");

    final WindowContainer mainWindowContainer = services.getMainWindow();
    AbstractSourceRef location = comment.getSourceRef();

    Supplier editor =
        new Supplier() {
          @Override
          public Object get() {
            return CommentEditor.createReplyDialog(
                Collections.singletonList(location),
                appContext.getSettings().getEditor().getConfiguration(),
                mainWindowContainer);
          }
        };

    // The comment replied to is also the target, so its id selects the draft and, without a draft,
    // its text fills the editor.
    openCommentEditor(
        editor,
        comment,
        null,
        source,
        "Reply Comment",
        (ref, text, contentSource, ip) ->
            getCommentActions()
                .createReply(
                    comment,
                    text,
                    source,
                    ref,
                    commentMode,
                    mainWindowContainer),
        mainWindowContainer);
  }

  /**
   * Replaces pull request items by the matching items of the previous entries.
   */
  private static @NotNull List remapEntries(
      List commentedIncoming,
      List log,
      @NotNull HostingAccount account) {
    // Indexes the current incoming items by pull request; later items with an equal pull request
    // replace earlier ones in the index.
    Map index = new HashMap();
    for (LogItem change : (List<LogItem>) log) {
      if (change instanceof IncomingPullRequestItem) {
        IncomingPullRequestItem commentedPullRequest = (IncomingPullRequestItem) change;
        index.put(commentedPullRequest.getPullRequest(), commentedPullRequest);
      }
    }

    List result = new ArrayList();
    for (LogItem change : (List<LogItem>) commentedIncoming) {
      if (change instanceof IncomingPullRequestItem) {
        IncomingPullRequestItem pullRequest = (IncomingPullRequestItem) change;
        IncomingPullRequestItem prev = (IncomingPullRequestItem) index.get(pullRequest.getPullRequest());

        IncomingPullRequestItem target;
        // A pull request already shown keeps its old item object, whose account is refreshed; new
        // pull requests use the fresh item.
        if (prev != null) {
          target = prev;

          prev.setAccount(account);
        } else {
          target = pullRequest;
        }

        result.add(target);
      } else {
        // Items of other types are kept unchanged and in order.
        result.add(change);
      }
    }

    return result;
  }

  private static @Nullable PullRequest findPullRequest(
      @NotNull Repository repository,
      @NotNull AbstractHostingProvider instance,
      @NotNull Ref commitName) {
    // Uses getState, so with hosting disabled nothing is found.
    RepositoryState repositoryState = instance.getState(repository);
    if (repositoryState == null) {
      return null;
    }
    Set prs = repositoryState.getPullRequests();
    if (prs == null) return null;

    for (PullRequest pullRequest : (Set<PullRequest>) prs) {
      // The first pull request whose local ref equals the given ref wins.
      if (LocalPullRequest.getRef(pullRequest.getInfo()).equals(commitName)) {
        return pullRequest;
      }
    }

    return null;
  }

  /**
   * Returns the branch-browser entry of the single local branch which tracks the given remote ref,
   * or null if there is none or more than one.
   */
  private static @Nullable BranchEntry findBranchEntry(
      @NotNull Ref sharedCommitName,
      @NotNull Map allComments,
      @NotNull RemoteInfo remoteInfo) {
    // The given ref must be a remote branch; otherwise the state check fails.
    Preconditions.checkState(sharedCommitName.isRemoteBranch(false));

    BranchEntry branch = null;
    for (Ref ref : (Set<Ref>) allComments.keySet()) {
      if (!ref.isLocalBranch()) continue;

      TrackedBranch remoteRef = remoteInfo.getTrackedBranch(ref);
      if (remoteRef != null && Objects.equals(sharedCommitName, remoteRef.getRemoteRef())) {
        // A second local branch tracking the same remote ref makes the match ambiguous, so null is
        // returned.
        if (branch != null) {
          return null;
        } else {
          branch = (BranchEntry) allComments.get(ref);
        }
      }
    }

    return branch;
  }

  /**
   * Returns offset if entry is a reply to another entry.
   */
  private static int getIndent(final RemoteCommentItem entry) {
    // Each ancestor adds 20 pixels: a reply to a reply is indented 40, a top-level comment 0.
    final RemoteCommentItem parent = entry.getParent();
    if (parent == null) return 0;

    return 20 + getIndent(parent);
  }
}
