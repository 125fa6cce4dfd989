/*
 * Holds an immutable snapshot of the pull requests that concern one repository, each classed as
 * incoming or outgoing for the current user. buildFrom swaps in a new repository context, while
 * withUser and withProvider swap in new fetch parameters. Each of them hands off to rebuild, which
 * fills whatever is missing from the previous state. rebuild yields no items until context,
 * params, user URL and repository are all known. Otherwise it turns each pull request node into an
 * item through createEntry.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PullRequestState {
  /**
   * Has no context, params or info, so rebuild on it yields an empty list until both context and
   * params are supplied.
   */
  public static final PullRequestState EMPTY =
    new PullRequestState(Collections.emptyList(), null, null, null, null,
                         null);

  private final List pullRequests;

  private final RepositoryContext context;

  private final FetchParams params;

  private final PullRequestInfo info;

  @Nullable
  private final RemoteUrl currentUser;

  @Nullable
  private final RepositoryModel repositoryId;

  /**
   * Returns the settings' root URL, or else the API URL of a connection created for the settings'
   * protocol; returns null when locator is null.
   */
  @Nullable
  public static RemoteUrl findUser(@Nullable GitHubSettings locator) {
    RemoteUrl url;
    if (locator == null) {
      return null;
    }
    url = locator.getRootUrl();
    if (url == null) {
      url = GitHubConnection2.create(locator.getProtocol())
        .getApiUrl();
    }
    return url;
  }

   /**
    * Loads the cached entries and keys them by pull request number, so that createEntry can find
    * them via pr.getNumber(). It then rebuilds with the previous fetch params. Of several entries
    * sharing a number, only one survives.
    */
   static PullRequestState buildFrom(@NotNull ObjectIndex index,
    @NotNull Repository3 repository,
    @NotNull PullRequestState state,
    @NotNull PullRequestInfo info,
    @Nullable RepositoryModel repositoryId,
    @Nullable RemoteUrl currentUser)
    throws MissingObjectException2, IoFailureException, RefException, ConfigException3 {
    Map result =
      RemoteEntryLoader.loadEntries(index, repository);
    HashMap entries = new HashMap<>();

    // Re-keys the loaded entries by their pull request number.
    result.keySet().forEach(u -> {
      CachedEntry cachedEntry = (CachedEntry) result.get(u);
      entries.put(cachedEntry.getNumber(), cachedEntry);
    });

    RepositoryContext state1 =
      new RepositoryContext(currentUser, repositoryId, entries);

    return rebuild(state1, state.params, state, info);
  }


  /**
   * Returns state itself when it has no fetch params or user is null; otherwise keeps the provider
   * and session and replaces only the user and pull request list.
   */
  static PullRequestState withUser(@Nullable UserIdentity user,
    @NotNull List pullRequests, @NotNull PullRequestState state) {

    FetchParams params = state.params;
    if (params == null || user == null) {
      return state;
    }
    return rebuild(null,
                   new FetchParams(user, pullRequests, params.provider,
                                   params.session), state, state.info);
  }


  /**
   * Replaces the fetch params wholesale and keeps the last state's context and info.
   */
  static PullRequestState withProvider(UserIdentity user,
    @NotNull List pullRequests, @NotNull HostingService provider,
    @NotNull PullRequestState lastState, @NotNull Remote session) {

    return rebuild(null,
                   new FetchParams(user, pullRequests, provider, session),
                   lastState, lastState.info);
  }

  private PullRequestState(@Nullable List items,
                           @Nullable RepositoryContext context,
                           @Nullable FetchParams params,
                           @Nullable PullRequestInfo info,
                           @Nullable RemoteUrl currentUser,
                           @Nullable RepositoryModel repositoryId) {
    // List.copyOf makes the list unmodifiable and throws NullPointerException on null elements; a
    // null list stays null.
    this.pullRequests = items != null ? List.copyOf(items) : null;
    this.context = context;
    this.params = params;
    this.info = info;
    this.currentUser = currentUser;
    this.repositoryId = repositoryId;
  }

  public PullRequestInfo getInfo() {
    return info;
  }

  public List getPullRequests() {
    return pullRequests;
  }

  /**
   * Linear scan returning the first item whose entry ref points at refid; items without an entry
   * ref are skipped.
   */
  @Nullable
  public PullRequestItem findEntry(@NotNull Ref2 refid) {
    for (PullRequestItem i : (List<PullRequestItem>) pullRequests) {
      EntryRef entry = i.getEntryRef();
      if (entry != null && entry.getRef().equals(refid)) {
        return i;
      }
    }
    return null;
  }

  @Nullable
  public RemoteUrl getCurrentUser() {
    return currentUser;
  }

  @Nullable
  public RepositoryModel getRepositoryId() {
    return repositoryId;
  }

  public boolean hasFetchParams() {
    return params != null;
  }

  private static PullRequestState rebuild(
    @Nullable RepositoryContext context, @Nullable FetchParams params,
    @NotNull PullRequestState lastState, @NotNull PullRequestInfo info) {

    if (context == null) {
      context = lastState.context;
    }

    if (params == null) {
      params = lastState.params;
    }

    RemoteUrl currentUser = context != null ? context.identity : null;
    RepositoryModel repositoryId =
      context != null ? context.repositoryId : null;

    // A missing piece yields a state with no items that still keeps what is known, so a later
    // factory call can complete it.
    if (context == null || params == null || currentUser == null
        || repositoryId == null) {
      return new PullRequestState(Collections.emptyList(), context,
                                  params, info, currentUser,
                                  repositoryId);
    }

    UserIdentity user = params.user;

    List<PullRequestItem> items = new ArrayList<>();

    // Collectors.toMap without a merge function throws IllegalStateException if two entries share
    // a ref.
    Map<Ref2, FileEntry> fileEntries = info.getEntries().stream().collect(
      Collectors.toMap(FileEntry::getRef, fileEntry -> fileEntry));

    // Entries without a tracked ref are left out, and when two share one the first wins.
    Map<Ref2, Entry> refEntries = info.getEntries().stream().filter(fileEntry -> fileEntry.getTrackedRef() != null).collect(
      Collectors.toMap(FileEntry::getTrackedRef, fileEntry -> fileEntry, (first, second) -> first));

    for (PullRequestNode pr : (List<PullRequestNode>) params.pullRequests) {
      Preconditions.checkNotNull(pr.getId());

      boolean forme =
        Objects.equals(pr.getBaseRepo().getRepository(), repositoryId);
      boolean atme = Objects.equals(pr.getHead().getRepository(), repositoryId);

      if (!forme && !atme) {
        // Neither side of the pull request belongs to this repository.
        continue;
      }

      // An assignee or reviewer sees a pull request into this repository as incoming on the base
      // branch. Otherwise only the author keeps it, as outgoing when the head is here. Pull
      // requests the user neither authored nor targets here are dropped.
      if (involves(user, pr) && forme) {
        items.add(
          createEntry(context, params, fileEntries, refEntries, pr,
                      PullRequestDirection.incoming,
                      pr.getBaseRepo().getRef(), repositoryId));
      } else if (isAuthoredBy(user, pr)) {
        PullRequestDirection direction;
        if (atme) {
          direction = PullRequestDirection.outgoing;
        } else {
          Preconditions.checkState(forme);
          direction = PullRequestDirection.incoming;
        }
        items.add(
          createEntry(context, params, fileEntries, refEntries, pr,
                      direction,
                      pr.getHead().getRef(), repositoryId));
      }
    }
    return new PullRequestState(items, context, params, info,
                                currentUser, repositoryId);
  }

  /**
   * Example: base repo X, head repo Y and this repo Y give outgoing. The head ref is then looked
   * up among file entries first, and then as a tracking ref under the session remote.
   */
  @NotNull
  private static PullRequestItem createEntry(
    @NotNull RepositoryContext context, @NotNull FetchParams fetchParams,
    @NotNull Map<Ref2, FileEntry> fileEntries,
    @NotNull Map<Ref2, Entry> refEntries,
    @NotNull PullRequestNode pr,
    PullRequestDirection preffered, @NotNull Ref2 localRef,
    @NotNull RepositoryModel repositoryId) {

    Preconditions.checkNotNull(localRef.getName());
    long pullRequestId = pr.getNumber();
    CachedEntry masterEntry = (CachedEntry) context.entries.get(pullRequestId);
    EntryRef entryRef = null;
    if (masterEntry != null) {
      entryRef =
        new EntryRef(masterEntry.getObjectKey(), masterEntry.getRef());
    }

    // Taken from the reviewer list, while computeStatus checks the assignees.
    boolean assignedtome = pr.getReviewers().contains(fetchParams.user);
    ReviewStatus masterStatus = computeStatus(fetchParams, pr);

    RepositoryModel targetRepositoryId = pr.getBaseRepo().getRepository();
    RepositoryModel sourceRepositoryId = pr.getHead().getRepository();

    boolean toMe = targetRepositoryId.equals(repositoryId);
    boolean atMe = Objects.equals(sourceRepositoryId, repositoryId);
    PullRequestDirection direction;
    if (toMe) {
      if (!atMe) {
        direction = PullRequestDirection.incoming;
      } else {
        // Both sides are this repository, so the caller's preferred direction decides.
        direction = preffered;
      }
    } else if (atMe) {
      direction = PullRequestDirection.outgoing;
    } else {
      // rebuild never reaches this, because it skips pull requests that touch neither side.
      throw new IllegalTimestampException(
        "repositoryId=" + repositoryId + ";targetId=" +
        targetRepositoryId + ";sourceId=" + sourceRepositoryId);
    }

    Ref2 ref2 = direction == PullRequestDirection.outgoing
                ? pr.getHead().getRef()
                : pr.getBaseRepo().getRef();
    FileEntry masterFileEntry = fileEntries.get(ref2);
    Entry entry =
      masterFileEntry != null ? masterFileEntry 
        : refEntries.get(Ref2.trackingRef(fetchParams.session, ref2));
    ObjectKey objectKey = pr.getHead().getCommitRef().getSha();
    Ref2 sourceRef = pr.getHead().getRef();

    return new PullRequestItem(direction, pr,
                               new EntryRef(objectKey, sourceRef),
                               fetchParams.provider, entry, masterEntry,
                               entryRef, assignedtome, masterStatus);
  }

  /**
   * A pending review outranks requested changes, which outrank the user being an assignee. For
   * example, statuses {changes_requested, pending} give pending, and no statuses with the user
   * unassigned give null.
   */
  @Nullable
  private static ReviewStatus computeStatus(@NotNull FetchParams params,
    PullRequestNode pr) {

    UserIdentity target = params.user;
    boolean onme = pr.getAssignees().contains(target);

    Set<ReviewState> statuses = pr.getStatuses();
    ReviewStatus masterStatus = null;
    if (statuses.contains(ReviewState.pending)) {
      masterStatus = ReviewStatus.pending;
    } else if (statuses.contains(ReviewState.changes_requested)) {
      masterStatus = ReviewStatus.requestForChanges;
    } else if (onme) {
      masterStatus = ReviewStatus.requested;
    }

    return masterStatus;
  }

  private static boolean involves(UserIdentity identity,
    PullRequestNode pr) {
    return pr.getAssignees().contains(identity)
           || pr.getReviewers().contains(identity);
  }

  private static boolean isAuthoredBy(UserIdentity identity,
    PullRequestNode pr) {
    return Objects.equals(pr.getAuthor(), identity);
  }
}
