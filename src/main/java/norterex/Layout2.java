package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What a graph is built from: the commits it starts at and the refs that label its commits.
 */
final class Layout2 {
  @NotNull private final Set<ObjectKey> commits;
  @NotNull private final Set<RefEntry> refs;

  Layout2(@NotNull Set<ObjectKey> commits, @NotNull Set<ObjectKey> workingTreeParents, @NotNull Set<RefEntry> refs) {
    this.commits = commits;
    this.refs = refs;
  }

  @NotNull
  Set<ObjectKey> getCommits() {
    return commits;
  }

  @NotNull
  Set<RefEntry> getRefs() {
    return refs;
  }
}
