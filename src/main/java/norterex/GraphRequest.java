package norterex;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What one graph is built from: the commits it starts at, the working tree's parents, the refs that label it, the
 * commits it must hold and the number of further commits it may take.
 */
final class GraphRequest {
  @NotNull private final Set<ObjectKey> commits;
  @NotNull private final Set<ObjectKey> workingTreeParents;
  @NotNull private final Set<RefEntry> refs;
  @NotNull private final Set<ObjectKey> forcedCommits;
  private final int maxCount;

  GraphRequest(@NotNull Set<ObjectKey> commits, @NotNull Set<ObjectKey> workingTreeParents, @NotNull Set<RefEntry> refs,
               @NotNull Set<ObjectKey> forcedCommits, int maxCount) {
    this.commits = commits;
    this.workingTreeParents = workingTreeParents;
    this.refs = refs;
    this.forcedCommits = forcedCommits;
    this.maxCount = maxCount;
  }

  @NotNull
  Set<ObjectKey> getCommits() {
    return commits;
  }

  @NotNull
  Set<ObjectKey> getWorkingTreeParents() {
    return workingTreeParents;
  }

  @NotNull
  Set<RefEntry> getRefs() {
    return refs;
  }

  @NotNull
  Set<ObjectKey> getForcedCommits() {
    return forcedCommits;
  }

  int getMaxCount() {
    return maxCount;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof GraphRequest other && maxCount == other.maxCount && commits.equals(other.commits)
           && workingTreeParents.equals(other.workingTreeParents) && refs.equals(other.refs) && forcedCommits.equals(other.forcedCommits);
  }

  @Override
  public int hashCode() {
    return Objects.hash(commits, workingTreeParents, refs, forcedCommits, maxCount);
  }
}
