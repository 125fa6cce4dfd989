package norterex;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A built commit graph: its commits in the order of their rows, the first row at the top.
 */
public final class Repository2 {
  @NotNull private final List<GraphCommit> rows;
  private final Map<ObjectKey, GraphCommit> nodes = new HashMap<>();
  @NotNull private final RefIndex refIndex;

  Repository2(@NotNull List<GraphCommit> rows, @NotNull Set<RefEntry> refs) {
    this.rows = Collections.unmodifiableList(rows);
    this.refIndex = new RefIndex(refs);
    for (GraphCommit commit : rows) {
      nodes.put(commit.getId(), commit);
    }
  }

  @NotNull
  public List<GraphCommit> getCommitGraph() {
    return rows;
  }

  @Nullable
  public GraphCommit getNode(@NotNull ObjectKey commitId) {
    return nodes.get(commitId);
  }

  /**
   * @return the ids of the commits shown, invisible end nodes left out
   */
  @NotNull
  public Set<ObjectKey> getCommits() {
    final Set<ObjectKey> commits = new LinkedHashSet<>();
    for (GraphCommit commit : rows) {
      if (!commit.isInvisibleEndNode()) {
        commits.add(commit.getId());
      }
    }
    return commits;
  }

  public int getNodeCount() {
    return rows.size();
  }

  @NotNull
  RefIndex getRefIndex() {
    return refIndex;
  }

  /**
   * @return the commit of the graph the ref points to, null if the graph was not built from the ref
   */
  @Nullable
  public GraphCommit findRef(@Nullable Ref2 ref) {
    final ObjectKey commit = refIndex.get(ref);
    return commit != null ? getNode(commit) : null;
  }
}
