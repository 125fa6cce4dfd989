package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A pull request as My History shows it: its direction, what it asks of the user, the branch it concerns (the head
 * branch of an outgoing one, the base branch of an incoming one) and its merge commit once fetched.
 */
public final class PullRequestItem {
  @NotNull private final PullRequestDirection direction;
  @NotNull private final PullRequestNode pullRequest;
  @NotNull private final EntryRef source;
  @Nullable private final Entry entry;
  @Nullable private final EntryRef entryRef;
  @Nullable private final ReviewStatus reviewStatus;

  /**
   * @param source      the head commit and branch
   * @param entry       the branch the pull request concerns, null if the repository has none
   * @param masterEntry the fetched merge commit, null until it is fetched
   * @param entryRef    the local ref and commit of the master entry
   */
  public PullRequestItem(@NotNull PullRequestDirection direction, @NotNull PullRequestNode pullRequest, @NotNull EntryRef source,
                         @NotNull HostingService provider, @Nullable Entry entry, @Nullable CachedEntry masterEntry, @Nullable EntryRef entryRef,
                         boolean reviewRequested, @Nullable ReviewStatus reviewStatus) {
    this.direction = direction;
    this.pullRequest = pullRequest;
    this.source = source;
    this.entry = entry;
    this.entryRef = entryRef;
    this.reviewStatus = reviewStatus;
  }

  public long getId() {
    return pullRequest.getNumber();
  }

  @NotNull
  public PullRequestNode getMatch() {
    return pullRequest;
  }

  @Nullable
  public Entry getEntry() {
    return entry;
  }

  @Nullable
  public EntryRef getEntryRef() {
    return entryRef;
  }

  /**
   * @return the local ref of the fetched merge commit, null until it is fetched
   */
  @Nullable
  public Ref2 getSourceRef() {
    return entryRef != null ? entryRef.getRef() : null;
  }

  /**
   * @return the row's text: number, head branch, title, direction and review status
   */
  @Override
  public String toString() {
    return "#" + getId() + " " + source.getRef().getShortName() + ": " + pullRequest.getTitle() + " (" + direction
           + (reviewStatus != null ? ", " + reviewStatus : "") + ")";
  }
}
