/*
 * Supplies pull request review data to the host's commit graph, node tree, diff views and details
 * pane, and handles the comment dialogs opened from them. loadReviews reads notes from the
 * repository and splits them into pull requests, pull request updates and the remaining notes,
 * which become comments. It builds a PullRequestCache, commit-level comments and threaded line
 * comments, and stores them as one ReviewState per repository key in reviewStore. Many of the
 * other methods fetch that state through getReviewState, which returns null without a review
 * license, and return early when there is none. Change listeners fire after each licensed load,
 * review-active listeners after setReviewActive.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PullRequestReviewProvider implements ReviewProvider, DiffReviewProvider
{
    /**
     * Static helpers log through it as well: buildLineComments warns when a reply cannot be
     * placed, and loadReviews logs Git failures here.
     */
    private static final Logger logger = LoggerFactory.getLogger("norterex.review");

    /**
     * This one category object is both the tree category returned for rootNode in getNodeInfo and
     * the category of every graph marker added in addNodeMarkers, so changing its label or prefix
     * changes both places.
     */
    private static final NodeCategory PULL_REQUESTS_NODE = NodeCategory.create("Pull Requests", "review-prs://", true);

    /**
     * Used only by paintComment, to cut the comment text down to the pixels left after the
     * right-aligned author info.
     */
    private static final TextShortener textTruncator = TextShortener.INSTANCE;
    /**
     * Read once when the class is loaded, so later changes to the setting have no effect until it
     * is loaded again; when true, paintComment puts the comment id name in parentheses in front of
     * the text.
     */
    private static final boolean showId = Config.getBoolean("review.comment.showId", false);

    /**
     * Supplies the license check, date formats, render settings and main window shell used
     * throughout the class; this field and context are package-private, unlike the other fields.
     */
    final HostingSupport hosting;
    final AppContext context;

    /**
     * Holds one ReviewState per repository key. loadReviews writes it, and lookups go through
     * getReviewState, except applyChange, which reads it directly.
     */
    private final ReviewStateStore reviewStore;

    /**
     * Supplies the CommentPosition per repository; without one, comment actions, menus, edits,
     * deletes, resolves and the pull request details are skipped.
     */
    private final CommentStore commentStore;

    /**
     * Built in the constructor from the context, the synchronizer and hosting; addMenuItems hands
     * its menu work to it.
     */
    private final CommentMenuContributor commentCache;

    /**
     * Compared by identity in getNodeInfo and used as the parent node in addRootNodes, so these
     * two methods depend on this exact instance.
     */
    private final NodeKey rootNode;
    /**
     * Notified after every licensed loadReviews; adding, firing and removing all synchronize on
     * this list object.
     */
    private final ListenerList changeListeners;
    /**
     * Maps each listener given to attachChangeListener to the wrapper that is actually registered,
     * so detachListener can find and remove that wrapper; guarded by the changeListeners lock.
     */
    private final Map<ChangeListener, ChangeListener> attachedChangeListeners = new HashMap<>();
    /**
     * Fired by setReviewActive; registration and firing synchronize on this list object.
     */
    private final ListenerList reviewListeners;
    /**
     * When true, closed pull requests that are neither own nor review-requested appear in the
     * tree, and closed pull requests get graph markers; written under this object's monitor.
     */
    private boolean reviewActive;

    /**
     * Receives the commit selection from handleUrl, which calls it without a null check, so
     * setListener must run before such a URL is handled.
     */
    private CommitSelectionListener listener;

    /**
     * Rebuilds the pull request tree nodes from the cache. Node objects from existingNodes are
     * reused, matched by pull request id, so they keep their identity across refreshes; elements
     * are iterated as TreeNode, and any that are not a PullRequestNode are ignored. Each returned
     * node gets freshly built comment children. includeClosed lets through closed pull requests
     * that would otherwise be filtered out.
     */
    public static List buildNodes(@NotNull PullRequestCache pullRequestsCache, @NotNull Set existingNodes, TextTheme theme, boolean includeClosed)
    {
        Map<NoteId, PullRequestNode> existingPullRequestNodes = new HashMap<>();
        for (TreeNode node : (Set<TreeNode>)existingNodes) {
            if (node instanceof PullRequestNode) {
                PullRequestNode pullRequestNode = (PullRequestNode)node;
                existingPullRequestNodes.put(pullRequestNode.getPullRequest().getId(), pullRequestNode);
            }
        }

        // Copied into a new list so the removeIf below filters only this copy and leaves the
        // cache's own collection untouched.
        Collection<PullRequest> pullRequests = new ArrayList<>(pullRequestsCache.getPullRequests(true));
        // closed pull requests are hidden unless they are included explicitly or own or review-requested
        pullRequests.removeIf(pullRequest -> !includeClosed && pullRequest.isClosed() && !pullRequest.isOwn() && !pullRequest.isReviewRequested());

        // Keys are compared in turn, and each is consulted only when all earlier ones tie: closed
        // state (negated, so it runs opposite to the others), own, review requested, last update,
        // created, source branch name, target branch name, and finally the note id description.
        // Example: two open pull requests that are both own and both review-requested are ordered
        // by last update.
        List<PullRequest> sortedPullRequests = Lists.sorted(pullRequests, (Comparator<PullRequest>)(pullRequest1, pullRequest2) -> {
            int result = -BooleanOrder.compare(pullRequest1.isClosed(), pullRequest2.isClosed());
            if (result != 0) {
                return result;
            }

            result = BooleanOrder.compare(pullRequest1.isOwn(), pullRequest2.isOwn());
            if (result != 0) {
                return result;
            }

            result = BooleanOrder.compare(pullRequest1.isReviewRequested(), pullRequest2.isReviewRequested());
            if (result != 0) {
                return result;
            }

            result = BooleanOrder.compare(pullRequest1.getLastUpdate(), pullRequest2.getLastUpdate());
            if (result != 0) {
                return result;
            }

            result = BooleanOrder.compare(pullRequest1.getCreated(), pullRequest2.getCreated());
            if (result != 0) {
                return result;
            }

            result = BooleanOrder.compare(pullRequest1.getSourceBranch().getName(), pullRequest2.getSourceBranch().getName());
            if (result != 0) {
                return result;
            }

            result = BooleanOrder.compare(pullRequest1.getTargetBranch().getName(), pullRequest2.getTargetBranch().getName());
            if (result != 0) {
                return result;
            }

            // Last tie-breaker; the casts to Comparable let the descriptions go through the same
            // BooleanOrder.compare used for the other keys.
            return BooleanOrder.compare((Comparable)pullRequest1.getNote().getId().getDescription(), (Comparable)pullRequest2.getNote().getId().getDescription());
        });

        // The guard skips building the per-pull-request strings below when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Pull requests:");
            for (PullRequest pullRequest : sortedPullRequests) {
                logger.debug(pullRequest.getId() + ";" + pullRequest.getSourceBranch() + ";" + pullRequest.getTargetBranch() + ";" + pullRequest.getNote() + ";" + pullRequest.getStatus());
            }
        }

        List<PullRequestNode> nodes = new ArrayList<>();
        for (PullRequest pullRequest : sortedPullRequests) {
            // Reuse keeps the same node object for a pull request already in the tree, and
            // setPullRequest swaps in the newly loaded data.
            PullRequestNode pullRequestNode = existingPullRequestNodes.get(pullRequest.getId());
            if (pullRequestNode == null) {
                pullRequestNode = new PullRequestNode(pullRequest, theme);
            }
            else {
                pullRequestNode.setPullRequest(pullRequest);
            }
            nodes.add(pullRequestNode);

            List<PullRequestCommentNode> commentNodes = new ArrayList<>();
            // Existing comment children are keyed by their DiscussionComment, so a comment that is
            // still present can keep its node; lookups depend on DiscussionComment equality.
            Map<DiscussionComment, PullRequestCommentNode> existingCommentNodes = new HashMap<>();
            for (ChildNode child : (List<ChildNode>)pullRequestNode.getChildren()) {
                if (child instanceof PullRequestCommentNode) {
                    PullRequestCommentNode commentNode = (PullRequestCommentNode)child;
                    existingCommentNodes.put(commentNode.getComment(), commentNode);
                }
            }

            for (DiscussionComment comment : pullRequest.getComments()) {
                PullRequestCommentNode existingCommentNode = existingCommentNodes.get(comment);
                PullRequestCommentNode commentNode;
                // An existing node is reused only when its closed flag matches the pull request's
                // current state, because the flag is passed only through the constructor here.
                // After a pull request is closed or reopened, all of its comment nodes are
                // rebuilt.
                if (existingCommentNode != null && existingCommentNode.isOfClosedPullRequest() == pullRequest.isClosed()) {
                    commentNode = existingCommentNode;
                    commentNode.setTheme(theme);
                }
                else {
                    commentNode = new PullRequestCommentNode(comment, pullRequest.isClosed(), theme);
                }
                commentNodes.add(commentNode);
            }

            // The children become exactly the comment nodes built for the current comments, in the
            // pull request's comment order; nodes for comments that disappeared are not carried
            // over.
            pullRequestNode.setChildren(commentNodes);
        }

        return nodes;
    }

    /**
     * Only wires fields; no review state exists until loadReviews runs for a repository.
     * distributedRepoSynchro is used only by the CommentMenuContributor.
     */
    public PullRequestReviewProvider(
            @NotNull HostingSupport hosting,
            @NotNull ReviewStateStore reviewStore,
            @NotNull CommentStore commentStore,
            @NotNull MainAppContext context,
            @NotNull RepositorySynchronizer distributedRepoSynchro)
    {
        this.rootNode = new PullRequestsNodeKey();
        this.changeListeners = new ListenerList();
        this.reviewListeners = new ListenerList();

        this.hosting = hosting;
        this.reviewStore = reviewStore;
        this.commentStore = commentStore;
        this.context = context;

        this.commentCache = new CommentMenuContributor(context, distributedRepoSynchro, this.hosting);
    }

    /**
     * The same object serves as the diff review provider for every repository, so this never
     * returns null even though the annotation allows it.
     */
    @Override
    public @Nullable DiffReviewProvider getReviewPrefix(@NotNull RepositoryKey repository)
    {
        return this;
    }

    /**
     * Looks up the state by the kind of a ContentSource built from the change's source root and
     * file revision. Unlike the other lookups, it bypasses getReviewState and so skips the license
     * check. The change is applied only on success with a state present, and success is returned
     * unchanged either way.
     */
    @Override
    public final boolean applyChange(@NotNull ReviewChange change, boolean success)
    {
        ContentSource contentSource = ContentSource.create(change.getSourceRoot(), change.getFileEntry().getRevision());
        ReviewState reviewState = this.reviewStore.getState(contentSource.getKind());

        if (success && reviewState != null) {
            reviewState.applyChange(change);
        }

        return success;
    }

    /**
     * Returns false at once, without firing listeners, when review is unlicensed. Otherwise change
     * listeners are always fired at the end, and the result is true only when preferLocalReview is
     * set, notes storage exists and no GitException occurred. Without notes storage, no state is
     * stored.
     */
    @Override
    public boolean loadReviews(
            @NotNull GraphContext graphContext,
            @NotNull CommitGraph branches,
            boolean doFetch,
            boolean preferLocalReview) throws GitException
    {
        if (!this.hosting.getLicense().isReviewLicensed()) {
            return false;
        }

        Repository3 repository = branches.getRepository();
        NotesStorage pullRequestDiscovery = NotesSupport.getStorage(repository);

        // The non-short-circuit & on two booleans gives the same value as &&; loaded starts true
        // only when a local review is preferred and notes storage exists, and the catch below
        // clears it.
        boolean loaded = preferLocalReview & pullRequestDiscovery != null;
        if (pullRequestDiscovery != null) {
            // Handed to the new ReviewState while still empty, and filled only afterwards in the
            // loop over pull request commits.
            Set<CommitId> remoteRefsToIgnore = new HashSet<>();

            try {
                Identity user = branches.getUser();

                // This collection is consumed in steps: the two extract calls remove the notes
                // they take, and only the notes left afterwards reach collectComments.
                Collection<Note> pullRequests = NotesSupport.loadNotes(null, null, null, Collections.emptySet(), null, repository);
                CommentMarkers comments = CommentMarkers.load(repository);

                CommentIgnoreList ignoreList = new CommentIgnoreList(comments);

                // One RefCommit per ref-to-commit entry of the graph context, giving
                // PullRequestCache the refs known locally.
                Set<RefCommit> knownRemoteRefs = new HashSet<>();
                Map<GitRef, CommitId> localCommits = graphContext.getRefCommits();
                for (GitRef ref : localCommits.keySet()) {
                    knownRemoteRefs.add(new RefCommit(localCommits.get(ref), ref));
                }

                Set<Note> pullRequestsToLoad = new HashSet<>();
                // Order matters here. Pull requests are taken first, and extractPullRequestUpdates
                // needs their ids to recognize updates; both calls remove the notes they match
                // from pullRequests.
                pullRequestsToLoad.addAll(extractPullRequests(pullRequests));
                pullRequestsToLoad.addAll(extractPullRequestUpdates(pullRequests, pullRequestsToLoad));

                PullRequestCache pullRequestsCache = PullRequestCache.create(pullRequestsToLoad, user, knownRemoteRefs, repository);

                // The previous state, when present, lets collectComments and buildLineComments
                // reuse CommentData and LineComment objects for notes that have not changed.
                ReviewState oldState = this.reviewStore.getState(graphContext.getRepositoryKey());
                Map<NoteId, CommentData> addedComments = collectComments(pullRequests, oldState != null ? oldState.getCommentsById() : new HashMap<>());
                // Commit-level comments are the ones without a path, grouped by target commit.
                Map<CommitId, List<CommitComment>> comments2 = buildCommitComments(addedComments.values(), comments, user, ignoreList);
                // Line comments are the ones with both a path and a line, threaded by reply; a
                // comment with a path but no line goes into neither structure.
                LineComments changeComments = buildLineComments(addedComments.values(), comments, user, ignoreList, oldState != null ? oldState.getLineComments() : null);

                ReviewState newState = new ReviewState(pullRequestsCache, remoteRefsToIgnore, comments2, changeComments, ignoreList, addedComments);

                // For each pull request, version commits are walked before related commits, and
                // commits absent from the graph are skipped. The first present commit goes into
                // remoteRefsToIgnore, and each present commit gets a PullRequestCommit node.
                // Example: versions [A, B] and related [C] with A missing puts B in the set and
                // adds nodes for B and C.
                for (PullRequest pullRequest : pullRequestsCache.getPullRequests(true)) {
                    boolean needsTargetCommit = true;
                    for (CommitId changedCommit : (List<CommitId>)Lists.concat(new List[]{pullRequest.getVersionCommits(), pullRequest.getRelatedCommits()})) {
                        if (!branches.containsCommit(changedCommit)) {
                            continue;
                        }

                        if (needsTargetCommit) {
                            needsTargetCommit = false;
                            remoteRefsToIgnore.add(changedCommit);
                        }

                        CommitInfo details = branches.getCommitInfo(changedCommit);
                        newState.putCommitNode(changedCommit, new PullRequestCommit(pullRequest, details));
                    }
                }

                // Replaces the repository's previous state. This is reached only when nothing
                // above threw, so after a GitException the old state stays in place.
                this.reviewStore.setState(graphContext.getRepositoryKey(), newState);
            }
            catch (GitException ex) {
                loaded = false;

                logger.error(ex.getMessage(), ex);
            }
        }

        // Firing under the list's own lock keeps registrations and detaches from other threads out
        // while the listeners run.
        synchronized (this.changeListeners) {
            this.changeListeners.fireChanged(this);
        }

        return loaded;
    }

    /**
     * Adds a graph marker for each commit whose node is a PullRequestCommit. A marker is added
     * only when hasVisibleChanges finds the commit in that pull request and among the primary or
     * selected commits, and closed pull requests are skipped unless review is active.
     */
    @Override
    public void addNodeMarkers(@NotNull GraphContext graphContext, @NotNull NodeMarkers nodeMarkers)
    {
        ReviewState reviewState = this.getReviewState(graphContext.getRepositoryKey());
        if (reviewState == null) {
            return;
        }

        Map<CommitId, CommitNode> reviewedCommits = reviewState.getCommitNodes();
        for (CommitId commit : reviewedCommits.keySet()) {
            CommitNode node = reviewedCommits.get(commit);
            if (!(node instanceof PullRequestCommit)) {
                continue;
            }

            PullRequestCommit reviewInfo = (PullRequestCommit)node;
            PullRequest pullRequest = reviewInfo.getPullRequest();

            if (!this.hasVisibleChanges(pullRequest, commit, reviewState)) {
                continue;
            }

            // reviewActive is read here without taking this object's monitor.
            if (pullRequest.isClosed() && !this.reviewActive) {
                continue;
            }

            nodeMarkers.addMarker(PullRequestPresentation.create(pullRequest), commit, PULL_REQUESTS_NODE, null);
        }
    }

    /**
     * Only PullRequestNode instances get a presentation; comment nodes and all others get null.
     */
    @Override
    public @Nullable NodePresentation getNodePresentation(@NotNull RepositoryKey repository, @NotNull TreeNode node)
    {
        if (node instanceof PullRequestNode) {
            PullRequestNode pullRequestNode = (PullRequestNode)node;

            return PullRequestPresentation.create(pullRequestNode.getPullRequest());
        }
        else {
            return null;
        }
    }

    @Override
    public @Nullable NodeCategory getNodeInfo(@NotNull RepositoryKey repository, @NotNull NodeKey attributeKey)
    {
        // An identity comparison: only the exact rootNode instance maps to the Pull Requests
        // category.
        if (attributeKey == this.rootNode) {
            return PULL_REQUESTS_NODE;
        }
        else {
            return null;
        }
    }

    /**
     * Rebuilds the pull request nodes for the repository, passing the commits set as the pool of
     * nodes to reuse and reviewActive as the includeClosed flag of buildNodes. Without review
     * state the list is empty.
     */
    @Override
    public @NotNull List getChildNodes(@NotNull RepositoryKey repository, @NotNull Set attributeKeys, @NotNull AttributeSet attributes, @NotNull Set commits)
    {
        ReviewState reviewState = this.getReviewState(repository);

        if (reviewState == null) {
            return Collections.emptyList();
        }

        List<TreeNode> pullRequestNodes;

        // Holding this object's monitor keeps reviewActive from changing during the build, since
        // setReviewActive writes it under the same monitor.
        synchronized (this) {
            pullRequestNodes = buildNodes(reviewState.getPullRequests(), commits, reviewState.getTheme(), this.reviewActive);
        }

        return pullRequestNodes;
    }

    /**
     * Sets the nodes of every collector in the set to an empty list.
     */
    @Override
    public void resetCollectors(@NotNull CollectorSet collectors)
    {
        for (NodeCollector collector : (List<NodeCollector>)collectors.getCollectors()) {
            collector.setNodes(Collections.emptyList());
        }
    }

    /**
     * Puts each PullRequestNode from nodes under rootNode and ignores other node types; nothing is
     * added when the repository has no review state.
     */
    @Override
    public void addRootNodes(@NotNull RepositoryKey repository, @NotNull List nodes, @NotNull NodeTreeBuilder builder)
    {
        ReviewState reviewState = this.getReviewState(repository);
        if (reviewState == null) {
            return;
        }

        for (TreeNode node : (List<TreeNode>)nodes) {
            if (node instanceof PullRequestNode) {
                builder.add(this.rootNode, node);
            }
        }
    }

    @Override
    public @Nullable NodeDetails getNodeDetails(@NotNull RepositoryKey repository, @NotNull ChildNode nodeId, @NotNull Set requestedCommits, @NotNull Set uniqueRequestedCommits)
    {
        return null;
    }

    /**
     * Flattens the state into one list: all commit-level items first, then the line comments,
     * commit by commit and path by path.
     */
    @Override
    public @NotNull List getReviewItems(@NotNull RepositoryKey repository)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return Collections.emptyList();
        }

        Map<CommitId, List<ReviewItem>> commitReviewItems = state.getCommitComments();
        LineComments changeReviewItems = state.getLineComments();

        List<ReviewItem> result = new ArrayList<>();

        for (CommitId commit : commitReviewItems.keySet()) {
            result.addAll(commitReviewItems.get(commit));
        }

        for (CommitId commit : changeReviewItems.getCommits()) {
            for (RepoPath path : changeReviewItems.getPaths(commit)) {
                result.addAll(changeReviewItems.getComments(commit, path));
            }
        }

        return result;
    }

    /**
     * Returns the commit-level items for realCommit, followed by a single CommentGroup wrapping
     * the commit's line comments; the group is left out when there are no line comments.
     */
    @Override
    public @NotNull List getContextActions(@NotNull RepositoryKey repository, @NotNull CommitId realCommit)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return Collections.emptyList();
        }

        List<CommentItem> result = new ArrayList<>(getVersionActions(realCommit, state));

        List<CommentItem> versionComments = getVersionItems(repository, realCommit);
        if (versionComments.size() > 0) {
            result.add(new CommentGroup(versionComments));
        }

        return result;
    }

    /**
     * Writes, for each pull request that has realCommit as a version or related commit, its
     * heading, description and version list, followed by its discussion comments, and then the
     * commit-level review items. It holds this object's monitor for the whole write.
     */
    @Override
    public synchronized void writeReviewDetails(@NotNull RepositoryKey repository, @NotNull CommitId realCommit, @NotNull DocumentWriter writer)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return;
        }

        PullRequestCache pullRequestsCache = state.getPullRequests();
        TextTheme theme = state.getTheme();

        // getPullRequests returns them sorted by PullRequestOrder.DEFAULT, so the output order
        // follows that comparator.
        for (PullRequest pullRequest : getPullRequests(realCommit, pullRequestsCache)) {
            writePullRequest(repository, pullRequest, writer, realCommit, theme);

            for (DiscussionComment comment : pullRequest.getComments()) {
                writer.newLines(2);
                writeComment(comment, writer, theme);
            }
        }

        List<ReviewItem> actions = getVersionActions(realCommit, state);
        if (actions.isEmpty()) {
            return;
        }

        for (ReviewItem action : actions) {
            writer.newLines(2);
            // The item's details are written only when writeItemHeader returns true; otherwise
            // they are left out.
            if (ReviewItemWriter.writeItemHeader(action, writer, this.hosting.getFormats().getDateTimeFormat(), com.syntevo.norterex.S.HEADING_FONT, com.syntevo.norterex.S.HEADING_COLOR)) {
                writer.newLines(1);
                action.writeDetails(writer);
            }
        }
    }

    /**
     * Returns the line comments on all paths of realCommit, or an empty list without review state;
     * getContextActions wraps these in a group.
     */
    @NotNull
    public List getVersionItems(@NotNull RepositoryKey repository, @NotNull CommitId realCommit)
    {
        ReviewState reviewState = this.getReviewState(repository);
        if (reviewState == null) {
            return Collections.emptyList();
        }

        return getFileComments(realCommit, reviewState);
    }

    /**
     * Only PullRequestComment items get a tooltip, which is the description of their comment id.
     */
    @Override
    public @Nullable String getCommentTooltip(@NotNull RepositoryKey repository, @NotNull CommentItem commentId)
    {
        ReviewState reviewState = this.getReviewState(repository);
        if (reviewState == null) {
            return null;
        }

        if (commentId instanceof PullRequestComment) {
            return ((PullRequestComment)commentId).getData().getId().getDescription();
        }
        else {
            return null;
        }
    }

    /**
     * realCommit plays no part: any repository with review state supports files.
     */
    @Override
    public boolean supportsFile(@NotNull RepositoryKey repository, @NotNull CommitId realCommit)
    {
        return this.getReviewState(repository) != null;
    }

    /**
     * Opens the add dialog with no path and no line, which makes a commit-level comment. A true
     * result means the dialog was opened, not that a comment was saved.
     */
    @Override
    public boolean startNewComment(@NotNull RepositoryKey repository, @NotNull CommitId realCommit)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return false;
        }

        this.addComment(realCommit, null, null, repository);
        return true;
    }

    /**
     * Offers one add action for the commit when the repository has both review state and a comment
     * position. The commit id must be non-null, or checkNotNull fails.
     */
    @Override
    public @NotNull List getCommitActions(@NotNull RepositoryKey repository, @NotNull CommitEntry commit)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return Collections.emptyList();
        }

        CommentPosition commentPos = this.commentStore.getCommentPosition(repository);
        if (commentPos == null) {
            return Collections.emptyList();
        }

        CommitId realCommit = (CommitId)Preconditions.checkNotNull(commit.getCommitId());
        return Collections.singletonList(this.createAddCommentAction(realCommit, null, null, commentPos));
    }

    /**
     * isEditable is true only for a PullRequestComment under existing review state, so the cast
     * below always succeeds.
     */
    @Override
    public boolean resolveComment(@NotNull RepositoryKey repository, @NotNull CommentItem comment)
    {
        if (!this.isEditable(repository, comment)) {
            return false;
        }

        this.setCommentResolved(repository, (PullRequestComment)comment);
        return true;
    }

    @Override
    public boolean removeComments(@NotNull RepositoryKey repository, @NotNull List comments)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return false;
        }

        List<PullRequestComment> baseComments = new ArrayList<>();
        for (Iterator it = comments.iterator(); it.hasNext();) {
            CommentItem comment = (CommentItem)it.next();

            if (comment instanceof PullRequestComment) {
                PullRequestComment baseComment = (PullRequestComment)comment;
                baseComments.add(baseComment);
            }
        }

        if (baseComments.isEmpty()) {
            return true;
        }

        this.deleteComments(repository, baseComments);
        return true;
    }

    /**
     * Starts the edit dialog for a PullRequestComment. startEdit still returns early without a
     * comment position, yet the result is true.
     */
    @Override
    public boolean editComment(@NotNull RepositoryKey repository, @NotNull CommentItem comment)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return false;
        }

        if (comment instanceof PullRequestComment) {
            PullRequestComment baseComment = (PullRequestComment)comment;
            this.startEdit(repository, baseComment);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Editability here depends only on the item type under existing state, not on who wrote the
     * comment; LineComment.isEditable is a separate check, used by the comment menu and click
     * handling.
     */
    @Override
    public boolean isEditable(@NotNull RepositoryKey repository, @NotNull CommentItem comment)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return false;
        }

        return comment instanceof PullRequestComment;
    }

    /**
     * Registers a wrapper that reports this provider to the caller's listener, and records it so
     * detachListener can remove it. The map entry and the list registration happen in two separate
     * lock sections.
     */
    @Override
    public void attachChangeListener(@NotNull final ChangeListener listener)
    {
        ChangeListener wrapper = provider -> listener.notifyChanged(this);
        synchronized (this.changeListeners) {
            this.attachedChangeListeners.put(listener, wrapper);
        }
        this.addChangeListener(wrapper);
    }

    /**
     * Removes the wrapper registered for listener. Listeners that were never attached, and
     * wrappers added through attachRefreshListener, are not found here.
     */
    @Override
    public void detachListener(@NotNull ChangeListener listener)
    {
        synchronized (this.changeListeners) {
            ChangeListener wrapper = this.attachedChangeListeners.remove(listener);
            if (wrapper != null) {
                this.changeListeners.remove(wrapper);
            }
        }
    }

    /**
     * Returns all line comments stored for the line's commit and file path: the lookup key is
     * commit and path, and side is not consulted. Lines without a commit link get none.
     */
    @Override
    public @NotNull List getLineActions(@NotNull DiffLine fileLine, @NotNull DiffSide side)
    {
        ReviewState state = this.getReviewState(fileLine.getRepositoryKey());
        if (state == null) {
            return Collections.emptyList();
        }

        CommitLink link = fileLine.getCommitLink();
        if (link == null) {
            return Collections.emptyList();
        }

        return state.getLineComments().getComments(
                link.getCommitId(),
                fileLine.getPath());
    }

    /**
     * Builds the menu for a LineComment: Reply is always enabled, Edit is enabled only when the
     * comment is editable, and Delete is added without going through applyEnabled. For other
     * comment types, or without review state, it returns false and leaves the menu untouched.
     */
    @Override
    public boolean populateCommentMenu(@NotNull ContentSource contentSource, @NotNull DiffComment comment, @NotNull MenuBuilder menu)
    {
        ReviewState state = this.getReviewState(contentSource.getKind());
        if (state == null) {
            return false;
        }

        if (comment instanceof LineComment) {
            LineComment reviewComment = (LineComment)comment;

            menu.add(applyEnabled(new ReplyAction(this, Texts.get("Reply"), contentSource, reviewComment), true));
            menu.addSeparator();
            menu.add(applyEnabled(new EditCommentAction(this, Texts.get("Edit Comment"), contentSource, reviewComment), reviewComment.isEditable()));
            menu.add(new DeleteCommentAction(this, Texts.get("Delete Comment"), reviewComment, contentSource));

            return true;
        }

        return false;
    }

    /**
     * Adds one Add Review Comment action for the line's commit and file. It needs review state, a
     * comment position and a commit link, and line0 must be a DiffLine or the cast fails. The
     * action's line argument is scrollX.
     */
    @Override
    public boolean populateLineMenu(@NotNull ContentSource contentSource, @NotNull Object line0, int scrollX, int scrollY, @NotNull MenuBuilder menu, boolean selected)
    {
        ReviewState state = this.getReviewState(contentSource.getKind());
        if (state == null) {
            return false;
        }

        CommentPosition commentPos = this.commentStore.getCommentPosition(contentSource.getKind());
        if (commentPos == null) {
            return false;
        }

        DiffLine line = (DiffLine)line0;

        CommitLink link = line.getCommitLink();
        if (link == null) {
            return false;
        }


        CommitId commit = link.getCommitId();
        RepoPath fileName = line.getPath();

        // This local logger uses its own category and hides the static field inside this method.
        Logger logger = LoggerFactory.getLogger("norterex.hostingprovider");
        logger.debug("Distributed Reviews addPreviewCreateAction");

        menu.add(this.createAddCommentAction(commit, fileName, scrollX, commentPos));

        return true;
    }

    /**
     * Draws a LineComment on one row: the comment text at the left, indented by its reply depth,
     * and the author info flush right, with a strike-through when the comment is resolved.
     */
    @Override
    public boolean paintComment(@NotNull RepositoryKey repository, int x0, int y0, int width, DiffComment comment, org.eclipse.swt.graphics.GC gc, ColorTheme theme)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return false;
        }

        if (comment instanceof LineComment) {
            LineComment reviewComment = (LineComment)comment;
            CommentData commentId = reviewComment.getData();

            // Local comments use their own theme color key.
            String colorKey = reviewComment.isLocal() ? "comment.textLocalForeground" : "comment.textForeground";
            Color textColor = theme.getColor(colorKey);

            StringBuilder commentText = new StringBuilder();
            if (showId) {
                commentText.append("(");
                commentText.append(commentId.getId().getName());
                commentText.append(") ");
            }

            // Newlines become spaces so the text fits on the single drawn row.
            commentText.append(Strings.normalize(commentId.getText()).replace("\n", " "));

            // Example: "Name at <date>", with ", last updated by Other at <date>" appended when
            // the comment has a last editor.
            String additionalInfo = commentId.getAuthor().getName() + " at " + this.hosting.getFormats().getDateTimeFormat().format(commentId.getAuthor().getDate());
            Identity lastUser = commentId.getLastEditor();
            if (lastUser != null) {
                additionalInfo += ", last updated by " + lastUser.getName() + " at " + this.hosting.getFormats().getDateTimeFormat().format(lastUser.getDate());
            }

            int additionalInfoWidth = gc.textExtent(additionalInfo).x;

            int padding = 10;
            // The width left for the text is the row width minus the info width minus padding on
            // both sides. Example: width 600 and info 180 leave 600 - 180 - 20 = 400 pixels.
            String finalText = textTruncator.shorten(commentText.toString(), width - additionalInfoWidth - padding * 2, gc);

            gc.setForeground(textColor);

            int alignX = x0 + getIndent(reviewComment);
            // The last argument of GC.drawString makes the background transparent, so the row's
            // existing background shows through.
            gc.drawString(finalText, alignX, y0, true);
            gc.drawString(additionalInfo, x0 + width - additionalInfoWidth, y0, true);

            if (reviewComment.isResolved()) {
                Point messageExtent = gc.textExtent(finalText);
                // The strike-through sits at half the height of the drawn text and spans its
                // measured width, starting at the indented x.
                int lineY = y0 + messageExtent.y / 2;
                gc.drawLine(alignX, lineY, alignX + messageExtent.x, lineY);
            }

            return true;
        }

        return false;
    }

    /**
     * Clicking a LineComment opens the edit dialog when it is editable and the resolve dialog
     * otherwise; either way the click counts as handled.
     */
    @Override
    public boolean handleClick(@NotNull ContentSource contentSource, @NotNull DiffComment comment)
    {
        ReviewState state = this.getReviewState(contentSource.getKind());
        if (state == null) {
            return false;
        }

        if (comment instanceof LineComment) {
            LineComment reviewComment = (LineComment)comment;

            if (reviewComment.isEditable()) {
                this.startEdit(contentSource.getKind(), reviewComment);
            }
            else {
                this.setCommentResolved(contentSource.getKind(), reviewComment);
            }

            return true;
        }

        return false;
    }

    /**
     * Only the right side of a diff takes review comments, and only when the repository has review
     * state.
     */
    @Override
    public boolean isReviewable(@NotNull RepositoryKey repository, @NotNull DiffSide side)
    {
        return side == DiffSide.RIGHT && this.getReviewState(repository) != null;
    }

    @Override
    public String getTypeName(@NotNull RepositoryKey repository)
    {
        return "Pull Request";
    }

    @Override
    public boolean isReviewRepo(@NotNull RepositoryKey repository)
    {
        return this.getReviewState(repository) != null;
    }

    /**
     * Only remote refs are selectable; previewRef is not consulted.
     */
    @Override
    public boolean isSelectable(@NotNull RepositoryKey repository, @NotNull GitRef ref, @Nullable GitRef previewRef)
    {
        if (this.getReviewState(repository) == null) {
            return false;
        }

        return ref.isRemote();
    }

    /**
     * The preview ref takes precedence over ref when one is given.
     */
    @Override
    public boolean selectRef(@NotNull ContentSource contentSource, @NotNull GitRef ref, @Nullable GitRef previewRef)
    {
        if (this.getReviewState(contentSource.getKind()) == null) {
            return false;
        }

        RefSelection.select(contentSource.getKind(), previewRef != null ? previewRef : ref, this.context, this.hosting);
        return true;
    }

    /**
     * Unlike most handlers here, this one does not check for review state. It needs only a comment
     * position, whose owner location goes to the menu contributor.
     */
    @Override
    public void addMenuItems(@NotNull ContentSource contentSource, @NotNull List pathSelections, @NotNull MenuHolder menuHolder, @NotNull RefAdapter refAdapter)
    {
        CommentPosition commentPos = this.commentStore.getCommentPosition(contentSource.getKind());
        if (commentPos == null) {
            return;
        }

        this.commentCache.addMenuItems(pathSelections, menuHolder, commentPos.getOwner().getLocation(), refAdapter);
    }

    @Override
    public @Nullable List getCommitItems(@NotNull ContentSource contentSource, @NotNull CommitEntry commitInfo)
    {
        return null;
    }

    @Override
    public @Nullable String getCommitUrl(@NotNull RepositoryKey repository, @NotNull CommitEntry commit, @NotNull Set historyRefs)
    {
        return null;
    }

    @Override
    public boolean handleUrl(@NotNull RepositoryKey repository, @NotNull String url)
    {
        ReviewState reviewState = this.getReviewState(repository);
        if (reviewState == null) {
            return false;
        }

        if (url.startsWith("norterex://selectPullRequestVersion?")) {
            String parameters = url.substring("norterex://selectPullRequestVersion?".length());
            // Splitting on ';' must yield at least two parts: the first is the pull request id,
            // the second the commit name.
            List<String> arguments = Strings.split(parameters, ";", false);

            NoteId pullRequestId = NoteId.parse(arguments.get(0));
            CommitId commit = CommitIds.parse(arguments.get(1));

            PullRequestCache pullRequestsCache = reviewState.getPullRequests();
            PullRequest pullRequest = pullRequestId != null ? pullRequestsCache.getPullRequest(pullRequestId, true) : null;

            if (pullRequest != null) {
                // The state's selection is updated first, then the selection listener is told to
                // set the selection to this single commit.
                reviewState.selectCommit(commit);

                this.listener.selectionChanged(new CommitSelectionEvent(commit, null, SelectionMode.SET));
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean isRepoReviewable(@NotNull RepositoryKey repository)
    {
        return this.getReviewState(repository) != null;
    }

    /**
     * The wrapper is not recorded in attachedChangeListeners, so detachListener cannot remove it.
     */
    @Override
    public void attachRefreshListener(final ChangeListener listener)
    {
        this.addChangeListener(provider -> listener.notifyChanged(this));
    }

    /**
     * No method in this class removes entries from reviewListeners, so this registration stays in
     * place.
     */
    @Override
    public void attachReviewActiveListener(final ChangeListener listener)
    {
        this.addReviewListener(provider -> listener.notifyChanged(this));
    }

    public synchronized boolean isReviewActive()
    {
        return this.reviewActive;
    }

    /**
     * The flag is written under this object's monitor, which is released before the review
     * listeners fire, so listener callbacks never run while holding it.
     */
    public void setReviewActive(boolean reviewActive)
    {
        synchronized (this) {
            this.reviewActive = reviewActive;
        }

        synchronized (this.reviewListeners) {
            this.reviewListeners.fireChanged(this);
        }
    }

    public void setListener(CommitSelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * The license is checked on every lookup, so an unlicensed host sees no review state even when
     * states are stored. The method is synchronized on this object, like isReviewActive and the
     * build in getChildNodes.
     */
    private synchronized @Nullable ReviewState getReviewState(@NotNull RepositoryKey repository)
    {
        if (!this.hosting.getLicense().isReviewLicensed()) {
            return null;
        }
        else {
            return this.reviewStore.getState(repository);
        }
    }

    private void addChangeListener(@NotNull ChangeListener listener)
    {
        synchronized (this.changeListeners) {
            this.changeListeners.add(listener);
        }
    }

    private void addReviewListener(@NotNull ChangeListener listener)
    {
        synchronized (this.reviewListeners) {
            this.reviewListeners.add(listener);
        }
    }

    /**
     * A null path and line make a commit-level comment action; the location comes from the comment
     * position's owner.
     */
    private AbstractAction createAddCommentAction(@NotNull CommitId realCommit, @Nullable RepoPath selectedPath, @Nullable Integer newLine, @NotNull CommentPosition commentPos)
    {
        CommentLocation location = commentPos.getOwner().getLocation();
        return new AddCommentAction(
                this,
                Texts.get("Add Review Comment"),
                realCommit,
                selectedPath,
                newLine,
                location);
    }

    /**
     * Opens the add dialog over the main window. The callback receives the line index before the
     * file name, the reverse of this method's parameter order.
     */
    private void addComment(
            CommitId commit,
            @Nullable RepoPath fileName,
            @Nullable Integer newLineIndex,
            @NotNull RepositoryKey repository)
    {
        Worker worker = this.context.getWorker();
        final CommentDialog dialog = CommentDialog.forAdd(this.hosting.getUi().getMainFrame().getShell(), worker);
        dialog.open(new AddCommentCallback(this, dialog, commit, newLineIndex, fileName, repository, worker));
    }

    /**
     * Runs the delete as a background operation named Delete Comment; does nothing when the
     * repository has no comment position.
     */
    final void deleteComments(RepositoryKey repository, List<PullRequestComment> comments)
    {
        CommentPosition commentPos = this.commentStore.getCommentPosition(repository);
        if (commentPos == null) {
            return;
        }

        Worker worker = this.context.getWorker();
        this.context.getOperations().run(new DeleteCommentsTask(this, repository, worker, comments), new OperationName("Delete Comment"));
    }

    /**
     * The edit dialog starts with the comment's current text, and the callback gets the comment's
     * data to update.
     */
    private void startEdit(RepositoryKey repository, PullRequestComment comment)
    {
        CommentPosition commentPos = this.commentStore.getCommentPosition(repository);
        if (commentPos == null) {
            return;
        }

        CommentData commentId = comment.getData();

        Worker worker = this.context.getWorker();
        final CommentDialog dialog = CommentDialog.forEdit(this.hosting.getUi().getMainFrame().getShell(), worker);
        dialog.setText(comment.getText());
        dialog.open(new EditCommentCallback(this, dialog, repository, worker, commentId));
    }

    /**
     * Opens the resolve dialog for the comment's data; skipped without a comment position.
     */
    private void setCommentResolved(@NotNull RepositoryKey repository, PullRequestComment comment)
    {
        CommentPosition commentPos = this.commentStore.getCommentPosition(repository);
        if (commentPos == null) {
            return;
        }

        CommentData commentId = comment.getData();

        Worker worker = this.context.getWorker();
        final CommentDialog dialog = CommentDialog.forResolve(this.hosting.getUi().getMainFrame().getShell(), worker);
        dialog.open(new ResolveCommentCallback(this, dialog, repository, worker, commentId));
    }

    /**
     * Writes one pull request: a heading with the source branch, target branch and id name, the
     * description markup, then a Versions list. Known versions are ordered by commit time, and
     * commits without a PullRequestCommit node follow them as missing.
     */
    private void writePullRequest(
            @NotNull RepositoryKey repository,
            @NotNull PullRequest pullRequest,
            @NotNull DocumentWriter writer,
            @NotNull CommitId realCommit,
            @NotNull TextTheme theme)
    {
        ReviewState state = this.getReviewState(repository);
        if (state == null) {
            return;
        }

        CommentPosition commentPos = this.commentStore.getCommentPosition(repository);
        if (commentPos == null) {
            return;
        }

        writer.newLines(2);

        // The heading attributes are ended and then cleared, so the description below starts with
        // default attributes.
        TextAttributes textAttributes = ReviewItemWriter.beginHeading(writer, com.syntevo.norterex.S.HEADING_FONT, com.syntevo.norterex.S.HEADING_COLOR);

        writer.text("Pull request from ");
        writer.bold(pullRequest.getSourceBranch().getDisplayName());
        writer.text(" to ");
        writer.bold(pullRequest.getTargetBranch().getDisplayName());
        writer.text(" ('");
        writer.text(pullRequest.getId().getName());
        writer.text("')");

        ReviewItemWriter.endHeading(writer, textAttributes);
        writer.setAttributes((TextAttributes)null);

        writer.newLines(1);

        MarkupWriter.write(pullRequest.getNote().getContent().getText(), writer, theme);

        Map<CommitId, CommitNode> reviewedCommits = state.getCommitNodes();

        List<CommitId> missingCommits = new ArrayList<>();
        List<PullRequestCommit> relevantCommits = new ArrayList<>();

        // Every version commit is listed, whether known or missing.
        for (CommitId commit : pullRequest.getVersionCommits()) {
            CommitNode node = reviewedCommits.get(commit);
            if (!(node instanceof PullRequestCommit)) {
                missingCommits.add(commit);
                continue;
            }

            relevantCommits.add((PullRequestCommit)node);
        }

        // Related commits are listed only when they carry commit-level or line comments.
        for (CommitId commit : pullRequest.getRelatedCommits()) {
            if (!this.hasVersionChanges(commit, state)) {
                continue;
            }

            CommitNode node = reviewedCommits.get(commit);
            if (node instanceof PullRequestCommit) {
                relevantCommits.add((PullRequestCommit)node);
            }
            else {
                missingCommits.add(commit);
            }
        }

        // Orders the known commits by commit time through BooleanOrder.compare.
        relevantCommits.sort(new Comparator<PullRequestCommit>()
        {
            @Override
            public int compare(PullRequestCommit node1, PullRequestCommit node2)
            {
                return BooleanOrder.compare(node1.getCommitInfo().getCommitTime(), node2.getCommitInfo().getCommitTime());
            }

        });

        // There is no Versions section when at most one commit is known and none is missing.
        // Example: one version present and none missing writes only the heading and description.
        if (relevantCommits.size() <= 1 && missingCommits.isEmpty()) {
            return;
        }

        writer.newLines(2);

        writer.bold("Versions");

        TextAttributes auxiliaryAttributes = new TextAttributes("table.auxiliary.foregroundDark");
        for (PullRequestCommit node : relevantCommits) {
            CommitInfo info = node.getCommitInfo();

            CommitId commit = Preconditions.checkNotNull(info.getCommitId());

            writer.newLines(1);

            writer.text("\u2022 ");
            // The commit being shown is bold; each other known version is a link that handleUrl
            // turns into a selection.
            if (Objects.equals(commit, realCommit)) {
                writer.bold(CommitIds.toShortString(commit));
            }
            else {
                writer.link(CommitIds.toShortString(commit), "norterex://selectPullRequestVersion?" + pullRequest.getId() + ";" + commit.getName());
            }

            Date timestamp = info.getAuthorDate();
            if (timestamp != null) {
                writer.styledText(" from ", auxiliaryAttributes);
                writer.text(this.hosting.getFormats().getDateTimeFormat().format(timestamp));
            }

            writer.styledText(" by ", auxiliaryAttributes);

            String authorName = info.getAuthorName();
            String authorEMail = info.getAuthorEmail();

            // Author fallback: the name linked to the mail address when both exist, then the
            // address alone as a link, then the plain name, then an italic <unknown> when both are
            // null.
            if (authorName != null && authorEMail != null) {
                writer.link(authorName, "norterex://mailto?" + authorEMail);
            }
            else if (authorEMail != null) {
                writer.link(authorEMail, "norterex://mailto?" + authorEMail);
            }
            else if (authorName != null) {
                writer.text(authorName);
            }
            else {
                writer.italic("<unknown>");
            }
        }

        // Missing commits come after the known ones, each with a hint to pull the source branch.
        for (CommitId commit : missingCommits) {
            writer.newLines(1);
            writer.text("\u2022 ");

            writer.text(CommitIds.toShortString(commit));

            writer.styledText(" (not yet pulled or not present anymore, try pulling branch ", auxiliaryAttributes);
            writer.text(pullRequest.getSourceBranch().getDisplayName());
            writer.styledText(")", auxiliaryAttributes);
        }
    }

    /**
     * Writes the header in the comment header style, resets the attributes, then writes the
     * comment body as markup.
     */
    private void writeComment(@NotNull DiscussionComment comment, @NotNull DocumentWriter writer, @NotNull TextTheme theme)
    {
        writer.setAttributes(new TextAttributes(TextStyles.COMMENT_HEADER));
        PullRequestCommentNode.writeHeader(comment, writer, this.hosting.getRenderSettings());
        writer.setAttributes((TextAttributes)null);

        writer.newLines(1);
        MarkupWriter.write(comment.getText(), writer, theme);
    }

    /**
     * Builds CommentData keyed by note key for the notes left after pull requests and updates were
     * taken out. The previous CommentData is kept when its note equals the current one; otherwise
     * a new one is made from the note, and notes for which fromNote yields null are left out.
     */
    @NotNull
    private static Map collectComments(
            @NotNull Collection<Note> pullRequests,
            @NotNull Map<NoteId, CommentData> oldComments)
    {
        Map<NoteId, CommentData> newComments = new HashMap<>();
        for (Note pullRequest : pullRequests) {
            NoteId id = pullRequest.getKey();

            // A key seen twice fails this check, so note keys must be unique within one load.
            Preconditions.check(!newComments.containsKey(id));

            CommentData oldComment = oldComments.get(id);
            if (oldComment == null || !Objects.equals(oldComment.getNote(), pullRequest)) {
                oldComment = CommentData.fromNote(pullRequest);
            }

            if (oldComment != null) {
                newComments.put(id, oldComment);
            }
        }

        return newComments;
    }

    /**
     * True when the commit is a version or related commit of the pull request and is among the
     * state's primary or selected commits.
     */
    private static boolean hasVisibleChanges(@NotNull PullRequest pullRequest, @NotNull CommitId commit, @NotNull ReviewState reviewState)
    {
        if (!pullRequest.getVersionCommits().contains(commit) && !pullRequest.getRelatedCommits().contains(commit)) {
            return false;
        }

        return reviewState.getPrimaryCommits().contains(commit) || reviewState.getSelectedCommits().contains(commit);
    }

    @NotNull
    private static List getFileComments(@NotNull CommitId realCommit, @NotNull ReviewState reviewState)
    {
        LineComments changeReviewItems = reviewState.getLineComments();

        List<CommentItem> result = new ArrayList<>();
        for (RepoPath path : changeReviewItems.getPaths(realCommit)) {
            result.addAll(changeReviewItems.getComments(realCommit, path));
        }

        return result;
    }

    /**
     * Returns the commit-level items for the commit as an unmodifiable view, or an empty list when
     * there are none.
     */
    @NotNull
    private static List getVersionActions(@NotNull CommitId realCommit, @NotNull ReviewState reviewState)
    {
        List<ReviewItem> list = reviewState.getCommitComments().get(realCommit);
        if (list == null) {
            return Collections.emptyList();
        }
        else {
            return Collections.unmodifiableList(list);
        }
    }

    /**
     * Returns the same action, so it can be enabled or disabled inline while being added to a
     * menu.
     */
    private static AbstractAction applyEnabled(AbstractAction action, boolean enabled)
    {
        action.setEnabled(enabled);
        return action;
    }

    /**
     * Markers are looked up by the ref string, which callers pass as the comment text. A marker
     * counts when either the user name or the email matches, unlike isAuthoredBy, which needs
     * both. A null user or null markers give false.
     */
    private static boolean isResolvedBy(@NotNull String ref, @Nullable Identity user, @Nullable CommentMarkers comments)
    {
        if (user == null) {
            return false;
        }

        if (comments == null) {
            return false;
        }

        List<CommentMarker> commentMarkers = comments.getMarkers(ref);
        for (CommentMarker marker : commentMarkers) {
            if (Objects.equals(marker.getUserName(), user.getName()) || Objects.equals(marker.getUserEmail(), user.getEmail())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes from the passed collection every note that parses as a pull request and returns
     * those notes; the collection must therefore support removal through its iterator.
     */
    private static Set<Note> extractPullRequests(@NotNull Collection<Note> pullRequests)
    {
        Set<Note> result = new HashSet<>();

        for (Iterator<Note> pullRequestIt = pullRequests.iterator(); pullRequestIt.hasNext();) {
            Note pullRequest = pullRequestIt.next();

            if (PullRequestNotes.parse(pullRequest) == null) {
                continue;
            }

            pullRequestIt.remove();
            result.add(pullRequest);
        }

        return result;
    }

    /**
     * A second pass over what extractPullRequests left: notes that parse as pull request updates,
     * given the ids of the pull requests already taken, are removed from the collection and
     * returned.
     */
    private static Set<Note> extractPullRequestUpdates(
            @NotNull Collection<Note> pullRequests,
            @NotNull Set<Note> consumedPullRequests)
    {
        Set<NoteId> consumedPullRequestIds = new HashSet<>();
        for (Note consumedPullRequest : consumedPullRequests) {
            consumedPullRequestIds.add(consumedPullRequest.getId());
        }

        Set<Note> result = new HashSet<>();

        for (Iterator<Note> pullRequestIt = pullRequests.iterator(); pullRequestIt.hasNext();) {
            Note pullRequest = pullRequestIt.next();

            if (PullRequestUpdateNotes.parse(pullRequest, consumedPullRequestIds) == null) {
                continue;
            }

            pullRequestIt.remove();
            result.add(pullRequest);
        }

        return result;
    }

    /**
     * Groups the comments without a path by their target commit, which must be non-null. Each one
     * gets its marker authors, an authorship flag (held in outdated and passed in two constructor
     * positions) and a resolved flag.
     */
    @NotNull
    private static Map buildCommitComments(
            @NotNull Collection<CommentData> comments,
            @NotNull CommentMarkers commentMarkers,
            @Nullable Identity user,
            @NotNull CommentIgnoreList ignoreList)
    {
        Map<CommitId, List<CommitComment>> result = new HashMap<>();

        for (CommentData comment : comments) {
            if (comment.getPath() != null) {
                continue;
            }

            List<CommitComment> changeComments = result.computeIfAbsent(Preconditions.checkNotNull(comment.getTarget().getCommitId()), u -> new ArrayList<>());

            List<String> authors = getMarkerAuthors(comment, commentMarkers);
            boolean outdated = isAuthoredBy(comment, user);
            boolean resolved = isResolvedBy(comment.getText(), user, commentMarkers);

            changeComments.add(new CommitComment(comment, authors, outdated, resolved, outdated, ignoreList));
        }

        return result;
    }

    /**
     * Builds the per-commit, per-path comment lists, with replies placed right after their parent.
     * Only comments with both a path and a line count; if none do, an empty LineComments is
     * returned.
     */
    @NotNull
    private static LineComments buildLineComments(
            @NotNull Collection<CommentData> addedComments,
            @NotNull CommentMarkers commentMarkers,
            @Nullable Identity user,
            CommentIgnoreList ignoreList,
            @Nullable LineComments oldState)
    {
        LineComments result = new LineComments();

        List<CommentData> comments = new ArrayList<>();
        for (CommentData comment : addedComments) {
            if (comment.getPath() != null && comment.getLine() != null) {
                comments.add(comment);
            }
        }

        if (comments.isEmpty()) {
            return result;
        }

        KeyedSets<NoteId, LineComment> translationMap = KeyedSets.create();

        for (CommentData comment : comments) {
            List<String> authors = getMarkerAuthors(comment, commentMarkers);
            boolean outdated = isAuthoredBy(comment, user);
            boolean resolved = isResolvedBy(comment.getText(), user, commentMarkers);

            // The previous LineComment is reused unless its own flag or marked-by-user flag has
            // changed since the last load.
            LineComment reviewComment = oldState != null ? oldState.commentsByData.get(comment) : null;
            if (reviewComment == null
                    || reviewComment.isOwn() != outdated
                    || reviewComment.isMarkedByUser() != resolved)
            {
                reviewComment = new LineComment(comment, authors, outdated, resolved, outdated, ignoreList);
            }

            // Every line comment is recorded under its data, which the next load uses to find
            // objects to reuse.
            result.commentsByData.put(comment, reviewComment);

            // A multi-map from comment id to comments, so an id shared by several comments can be
            // detected when resolving replies.
            translationMap.put(comment.getId(), reviewComment);
        }

        // replies are collected per parent comment and inserted after it below
        KeyedSets<LineComment, LineComment> unattachedCommentMap = KeyedSets.create();

        for (NoteId externalCommentId : translationMap.keySet()) {
            Set<LineComment> groupComments = translationMap.get(externalCommentId);
            Iterator<LineComment> groupIt = groupComments.iterator();
            while (groupIt.hasNext()) {
                LineComment reviewComment = groupIt.next();
                NoteId targetCommentId = reviewComment.getData().getInReplyTo();
                // Top-level comments go straight into their commit and path list, which is
                // re-sorted by position after each addition.
                if (targetCommentId == null) {
                    List<LineComment> lineReviewComments = Preconditions.checkNotNull(result.getCommentList(reviewComment.getCommitId(), Preconditions.checkNotNull(reviewComment.getPath()), true));
                    lineReviewComments.add(reviewComment);
                    lineReviewComments.sort(CommentOrder.BY_POSITION);

                    continue;
                }

                Set<LineComment> targets = translationMap.get(targetCommentId);
                // A reply whose target id matches several comments, or none, is logged and then
                // placed nowhere, so it is missing from every list.
                if (targets.size() != 1) {
                    logger.warn("No unique in-reply-to comment " + targetCommentId + " for " + reviewComment.getData().getId() + " not found.");
                    continue;
                }

                LineComment targetComment = targets.iterator().next();
                // The parent link is set here even if placement later falls back, so paintComment
                // still indents the reply.
                reviewComment.setParent(targetComment);

                unattachedCommentMap.put(targetComment, reviewComment);
            }
        }

        // Each pass inserts the replies of every parent already in a list right after that parent.
        // A parent that is itself a reply is placed in one pass and its own replies in a later
        // pass, and the loop stops when a pass places nothing. Example: A top-level, B replying to
        // A and C replying to B end as A, B, C.
        while (!unattachedCommentMap.isEmpty()) {
            boolean attachedComments = false;
            // Iterates over a copy of the keys because removeAll changes the map inside the loop.
            for (LineComment targetComment : new HashSet<>(unattachedCommentMap.keySet())) {
                List<LineComment> lineReviewComments = Preconditions.checkNotNull(result.getCommentList(targetComment.getCommitId(), Preconditions.checkNotNull(targetComment.getPath()), true));

                int targetIndex = lineReviewComments.indexOf(targetComment);
                if (targetIndex < 0) {
                    continue;
                }

                List<LineComment> sourceComments = Lists.sorted(unattachedCommentMap.get(targetComment), CommentOrder.BY_POSITION);
                unattachedCommentMap.removeAll(targetComment);

                // The replies to one parent are inserted as a block, sorted by position, directly
                // after the parent.
                lineReviewComments.addAll(targetIndex + 1, sourceComments);
                attachedComments = true;
            }

            if (!attachedComments) {
                break;
            }
        }

        // Whatever remains has a parent that never reached a list. Those replies are appended at
        // the end of their own commit and path list, grouped by parent in parent position order.
        if (!unattachedCommentMap.isEmpty()) {
            logger.warn("Some comments could not be attached to their parents -- attaching them to the end of the line now.");

            Set<LineComment> targetCommentSet = unattachedCommentMap.keySet();
            List<LineComment> targetComments = Lists.sorted(targetCommentSet, CommentOrder.BY_POSITION);

            for (LineComment targetComment : targetComments) {
                Set<LineComment> sourceComments = unattachedCommentMap.get(targetComment);

                for (LineComment sourceComment : sourceComments) {
                    List<LineComment> lineReviewComments = Preconditions.checkNotNull(result.getCommentList(sourceComment.getCommitId(), Preconditions.checkNotNull(sourceComment.getPath()), true));
                    lineReviewComments.add(sourceComment);
                }
            }
        }

        return result;
    }

    /**
     * Both the name and the email of the comment author must equal the user's; a null user gives
     * false.
     */
    private static boolean isAuthoredBy(@NotNull CommentData comment, @Nullable Identity user)
    {
        if (user == null) {
            return false;
        }

        String remoteName = user.getName();
        String remoteEMail = user.getEmail();

        Identity author = comment.getAuthor();

        return Objects.equals(author.getName(), remoteName) && Objects.equals(author.getEmail(), remoteEMail);
    }

    /**
     * Returns the user names of all markers found under the comment text.
     */
    private static List getMarkerAuthors(@NotNull CommentData comment, @NotNull CommentMarkers commentMarkers)
    {
        List<String> authors = new ArrayList<>();
        for (CommentMarker marker : commentMarkers.getMarkers(comment.getText())) {
            authors.add(marker.getUserName());
        }

        return authors;
    }

    /**
     * Returns the pull requests that list the commit as a version or related commit, sorted by
     * PullRequestOrder.DEFAULT.
     */
    @NotNull
    private static List getPullRequests(@NotNull CommitId commit, @NotNull PullRequestCache pullRequestsCache)
    {
        List<PullRequest> result = new ArrayList<>();
        for (PullRequest pullRequest : pullRequestsCache.getPullRequests(true)) {
            if (!pullRequest.getVersionCommits().contains(commit) && !pullRequest.getRelatedCommits().contains(commit)) {
                continue;
            }

            result.add(pullRequest);
        }

        result.sort(PullRequestOrder.DEFAULT);

        return result;
    }

    /**
     * Adds 20 pixels per ancestor: a reply to a reply gets 40, and a top-level comment gets 0.
     */
    private static int getIndent(LineComment comment)
    {
        LineComment parentComment = comment.getParent();
        if (parentComment == null) {
            return 0;
        }
        return 20 + getIndent(parentComment);
    }

    /**
     * True when the commit has at least one commit-level item or appears among the commits that
     * have line comments.
     */
    private static boolean hasVersionChanges(CommitId commit, @NotNull ReviewState reviewState)
    {
        List<ReviewItem> actions = reviewState.getCommitComments().get(commit);
        if (actions != null && actions.size() > 0) {
            return true;
        }

        return reviewState.getLineComments().getCommits().contains(commit);
    }
}
