package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The branches of a repository as My History and the pull requests see them: each local branch with the branch it tracks
 * and how far apart they are, the refs with their commits, and the current branch.
 */
public final class PullRequestInfo {
  @NotNull private final Map<Ref2, FileEntry> entries;
  @NotNull private final Set<RefEntry> refEntries;
  @Nullable private final Ref2 currentBranch;

  /**
   * Reads the local branches, the branches they track (their upstream configuration) and counts the commits each has
   * that its tracked branch lacks and the other way round.
   */
  @NotNull
  static PullRequestInfo create(@NotNull GraphLayout layout, @NotNull GraphBuildInfo info, @NotNull Repository3 repository) throws RepoException {
    final Repository4 refs = layout.getRefs();
    final Map<Ref2, FileEntry> entries = new LinkedHashMap<>();
    final Set<RefEntry> refEntries = new LinkedHashSet<>();
    for (Ref2 ref : (Set<Ref2>)refs.getRefs()) {
      final RefEntry refEntry = RefUtil.getEntry(refs, ref);
      if (refEntry == null) {
        continue;
      }
      refEntries.add(refEntry);
      if (!ref.isBranch()) {
        continue;
      }
      final ObjectKey commit = RefUtil.getCommit(refEntry);
      final Ref2 tracked = FeatureIntegrator.getTrackedBranch(ref, refs);
      final ObjectKey trackedCommit = tracked != null ? refs.lookupObject(tracked) : null;
      final List<ObjectKey> ahead = new ArrayList<>();
      final List<ObjectKey> behind = new ArrayList<>();
      if (trackedCommit != null) {
        BranchComparer.collectCommits(commit, trackedCommit, ahead, behind, repository);
      }
      entries.put(ref, new FileEntry(ref, commit, tracked, ahead.size(), behind.size()));
    }
    return new PullRequestInfo(entries, refEntries, refs.getHeadRef());
  }

  private PullRequestInfo(@NotNull Map<Ref2, FileEntry> entries, @NotNull Set<RefEntry> refEntries, @Nullable Ref2 currentBranch) {
    this.entries = Collections.unmodifiableMap(entries);
    this.refEntries = Collections.unmodifiableSet(refEntries);
    this.currentBranch = currentBranch;
  }

  /**
   * @return the local branches
   */
  @NotNull
  public Set<FileEntry> getEntries() {
    return new LinkedHashSet<>(entries.values());
  }

  /**
   * @return every ref of the repository with the commit it points to
   */
  @NotNull
  public Set<RefEntry> getRefEntries() {
    return refEntries;
  }

  /**
   * @return the branches the local branches track
   */
  @NotNull
  public Set<Ref2> getEntryRefs() {
    final Set<Ref2> refs = new LinkedHashSet<>();
    for (FileEntry entry : entries.values()) {
      if (entry.getTrackedRef() != null) {
        refs.add(entry.getTrackedRef());
      }
    }
    return refs;
  }

  @Nullable
  public static Entry resolveEntry(@NotNull Ref2 ref, @NotNull PullRequestInfo info) {
    return info.findEntry(ref);
  }

  /**
   * @return the local branch of the ref, else the entry of another ref the repository has, null if it has none
   */
  @Nullable
  public Entry findEntry(@NotNull Ref2 ref) {
    final FileEntry entry = entries.get(ref);
    if (entry != null) {
      return entry;
    }
    for (RefEntry refEntry : refEntries) {
      if (refEntry.getRef().equals(ref)) {
        return new LocalBranchEntry(ref, RefUtil.getCommit(refEntry));
      }
    }
    return null;
  }

  /**
   * @return the local branch HEAD is on, null when it is detached
   */
  @Nullable
  public Entry getCurrentEntry() {
    return currentBranch != null ? entries.get(currentBranch) : null;
  }
}
