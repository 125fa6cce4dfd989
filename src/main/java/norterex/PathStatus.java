package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Status of a path, filled in by {@link StatusTree#resolve(FilePathSpec, boolean, PathStatus)}.
 */
public class PathStatus {

  private static final RefNode[] EMPTY_NODES = new RefNode[0];
  private FilePathSpec path;
  @Nullable
  private RefNode node;
  @Nullable
  private Set nodeSet;
  @Nullable
  private List sortedNodes;
  @Nullable
  private IndexEntry[] entries;


  /**
   * @return The path which was used to construct this status object.
   */
  @NotNull
  public FilePathSpec getPath() {
    return this.path;
  }

  /**
   * @return The exactly matching entry in the status tree or null if none was found.
   */
  @Nullable
  public IndexEntry getEntry(boolean allowProvisional) {
    if (node == null) {
      return null;
    }
    // A node with neither a change nor a rename counts as provisional and is returned only when
    // allowProvisional is set.
    return (allowProvisional || node.getChange() != null || node.getRename() != null) ? node : null;
  }

  /**
   * Find a sub entry with the given name.
   * <p>
   * If several nodes were matched, this method will only return a result if exactly one candidate child is found.
   *
   * @param baseName      The name of the entry to be looked up.
   * @return The matching entry or <code>null</code>.
   */
  @Nullable
  public IndexEntry findEntry(String baseName, boolean allowDeleted) {
    if (node == null) {
      return null;
    }
    // A null sortedNodes means a single node was matched, so the lookup goes straight to its
    // child.
    if (sortedNodes == null) {
      RefNode childEntry = node.getChild(baseName, allowDeleted, true);
      return childEntry != null && childEntry.getEntry() != null ? childEntry : null;
    }
    List nodes = findEntries(baseName, allowDeleted);
    // Zero or several candidates both give null, so an ambiguous name never resolves to one of
    // them.
    if (nodes.size() != 1) {
      return null;
    }
    IndexEntry entry = (IndexEntry) nodes.get(0);
    return entry != null && entry.getEntry() != null ? entry : null;
  }


  @NotNull
  public List findEntries(String baseName, boolean allowDeleted) {
    if (node == null) {
      return Collections.emptyList();
    }
    if (sortedNodes == null) {
      if (node.getChildren(baseName, allowDeleted).isEmpty()) {
        return Collections.emptyList();
      }
      List result = new ArrayList();
      for (RefNode e : node.getChildren(baseName, allowDeleted)) {
        if (e.getEntry() != null) {
          result.add(e);
        }
      }
      return result;
    }

    List result = new ArrayList();
    for (Object sortedNode : sortedNodes) {
      RefNode refNode = (RefNode)sortedNode;
      for (RefNode e : refNode.getChildren(baseName, allowDeleted)) {
        if (e.getEntry() != null) {
          result.add(e);
        }
      }
    }
    return result;
  }

  /**
   * @return A list of the {@link RefNode} instances matched by this object, or <code>null</code> if only a single
   * node was added.
   */
  @Nullable
  public List getSortedNodes() {
    // A copy is returned so callers cannot change the internal list.
    return sortedNodes != null ? new ArrayList<>(sortedNodes) : null;
  }

  /**
   * Add a node to this status object. If <code>overlay</code> is set, the node becomes the current entry.
   */
  public void addNode(RefNode node, boolean overlay) {
    if (this.node == null) {
      this.node = node;
      return;
    }
    // The set is created on the second node and seeded with the first, so a single match never
    // allocates it.
    if (nodeSet == null) {
      nodeSet = new HashSet();
      nodeSet.add(this.node);
    }
    nodeSet.add(node);
    // Without overlay the earlier current node is kept, though the new node still counts as a
    // match.
    if (overlay) {
      this.node = node;
    }
  }

  /**
   * @return The children of the matched nodes.
   */
  public IndexEntry[] getEntries() {
    // Computed once and cached until setPath clears it.
    if (entries == null) {
      if (node != null && sortedNodes == null) {
        entries = node.getChildren();
      } else if (sortedNodes != null) {
        List list = new ArrayList();
        for (Object sortedNode : sortedNodes) {
          RefNode refNode = (RefNode)sortedNode;
          list.addAll(Arrays.asList(refNode.getChildren()));
        }
        entries = (IndexEntry[]) Preconditions.checkNotNull(list).toArray(new IndexEntry[list.size()]);
      } else {
        entries = EMPTY_NODES;
      }
    }
    return entries;
  }

  /**
   * Reset the status to contain the given path.
   */
  void setPath(@NotNull FilePathSpec spec) {
    // All derived state is cleared so the same object can be reused across resolve calls.
    path = spec;
    this.node = null;
    this.nodeSet = null;
    this.sortedNodes = null;
    this.entries = null;
  }

  /**
   * Sort internal lists of nodes.
   */
  void sort() {
    // With one node sortedNodes stays null, which the lookups treat as the single-match case.
    // Sorting by path gives a fixed order whatever the HashSet order.
    if (nodeSet != null) {
      Set nodeSet = this.nodeSet;
      this.sortedNodes = Lists.sorted(nodeSet, (Comparator<RefNode>) (o1, o2) ->
              NaturalComparator.INSTANCE.compare(o1.getPath(), o2.getPath()));

    }
  }
}
