package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit of the graph: its refs, its parents and children in the graph, and the lane (branch and colour) it is drawn in.
 * An invisible end node stands for a parent the graph does not load; the lines to it leave the graph.
 */
public final class GraphCommit {
  private final long nodeKey;
  @NotNull private final ObjectKey id;
  @NotNull private final List<RefEntry> refEntries;
  private final boolean invisibleEndNode;
  private final List<GraphCommit> parents = new ArrayList<>();
  private final List<GraphCommit> children = new ArrayList<>();
  @Nullable private Ref2 branchRef;
  @Nullable private CommitColorKey colorKey;

  GraphCommit(long nodeKey, @NotNull ObjectKey id, @NotNull List<RefEntry> refEntries, boolean invisibleEndNode) {
    this.nodeKey = nodeKey;
    this.id = id;
    this.refEntries = refEntries;
    this.invisibleEndNode = invisibleEndNode;
  }

  @NotNull
  public ObjectKey getId() {
    return id;
  }

  public Long getNodeKey() {
    return nodeKey;
  }

  @NotNull
  public List<RefEntry> getRefEntries() {
    return refEntries;
  }

  public boolean isInvisibleEndNode() {
    return invisibleEndNode;
  }

  /**
   * @return the parents in the graph, the first parent first
   */
  @NotNull
  public List<GraphCommit> getParents() {
    return parents;
  }

  @NotNull
  public List<GraphCommit> getChildren() {
    return children;
  }

  /**
   * @return the branch whose lane the commit is drawn in
   */
  @Nullable
  public Ref2 getBranchRef() {
    return branchRef;
  }

  @Nullable
  public CommitColorKey getColorKey() {
    return colorKey;
  }

  void addParent(@NotNull GraphCommit parent) {
    parents.add(parent);
    parent.children.add(this);
  }

  void setLane(@NotNull Ref2 branchRef, @NotNull CommitColorKey colorKey) {
    this.branchRef = branchRef;
    this.colorKey = colorKey;
  }

  @Override
  public String toString() {
    return id.getName();
  }
}
