/*
 * Builds a tree of index paths where each node has name-sorted children, up to four index stages
 * indexed by stage number, an optional HEAD object and a status. Children are collected in a map
 * while the tree is built; freeze then copies them into the array getChildren returns and computes
 * the hidden flag bottom-up, so freeze must run on the root after all addChild calls. Most getters
 * read the first present stage through getEntry and fall back to null or 0 when there is none.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the {@link StatusTree}: a directory or an index entry with its stages and HEAD object.
 */
public final class RefNode implements IndexEntry {
  /**
   * Shared empty array: the children before freeze runs and the type hint for toArray.
   */
  private static final RefNode[] NO_CHILDREN = new RefNode[0];

  private final int id;
  private final FilePathSpec spec;
  private final String name;
  @Nullable
  private final RefNode parent;
  /**
   * TreeMap keeps children sorted by exact name; adding a second child with the same name replaces
   * the first.
   */
  private final Map<String, RefNode> children = new TreeMap<>();
  private RefNode[] frozenChildren = NO_CHILDREN;
  /**
   * getEntry scans these slots from the bottom, getStage from the top.
   */
  private final IndexStage[] stages = new IndexStage[4];
  /**
   * Each setStage ORs in its stage's bit; bits are never cleared.
   */
  private int stageMask;
  @Nullable
  private ObjectRef headObject;
  @Nullable
  private IndexStatus status;
  private boolean sparse;
  private boolean hidden;

  RefNode(int id, @NotNull FilePathSpec spec, @NotNull String name, @Nullable RefNode parent) {
    this.id = id;
    this.spec = spec;
    this.name = name;
    this.parent = parent;
  }

  @NotNull
  @Override
  public FilePathSpec getPath() {
    return spec;
  }

  @Override
  public int getOrdinal() {
    return id;
  }

  /**
   * Tries the exact name first and stops there unless ignoreCase is set. With unique, children
   * "Readme" and "README" searched as "readme" give null; without unique the first in name order
   * is returned.
   */
  @Nullable
  RefNode getChild(@NotNull String name, boolean ignoreCase, boolean unique) {
    final RefNode exact = children.get(name);
    if (exact != null || !ignoreCase) {
      return exact;
    }
    final List<RefNode> matches = getChildren(name, true);
    return matches.size() == 1 || !unique && !matches.isEmpty() ? matches.get(0) : null;
  }

  /**
   * Scans all children linearly and returns every match in name order.
   */
  @NotNull
  List<RefNode> getChildren(@NotNull String name, boolean ignoreCase) {
    final List<RefNode> result = new ArrayList<>();
    for (RefNode child : children.values()) {
      if (ignoreCase ? child.name.equalsIgnoreCase(name) : child.name.equals(name)) {
        result.add(child);
      }
    }
    return result;
  }

  /**
   * Returns the array captured by the last freeze; children added later appear only after freeze
   * runs again.
   */
  @NotNull
  @Override
  public RefNode[] getChildren() {
    return frozenChildren;
  }

  void addChild(@NotNull RefNode child) {
    children.put(child.name, child);
  }

  /**
   * Each child freezes before this node reads its hidden flag. A node is hidden when it has a
   * parent, no status, no HEAD object and only hidden children; a childless node counts as all
   * hidden, so a bare leaf is hidden. The root is never hidden.
   */
  void freeze(boolean allowProvisionals) {
    frozenChildren = children.values().toArray(NO_CHILDREN);
    boolean allHidden = true;
    for (RefNode child : frozenChildren) {
      child.freeze(allowProvisionals);
      allHidden &= child.hidden;
    }
    hidden = parent != null && getChange() == null && getRename() == null && allHidden;
  }

  boolean isHidden() {
    return hidden;
  }

  void markSparse() {
    sparse = true;
  }

  @Override
  public boolean isSparse() {
    // Sparse is inherited: a node is sparse when it or any ancestor was marked.
    return sparse || parent != null && parent.isSparse();
  }

  /**
   * Setting the same stage twice replaces its entry; its mask bit is already set.
   */
  void setStage(@NotNull ConflictStage stage, @NotNull ObjectKey id, @NotNull FileMode2 mode, boolean skipWorktree,
                boolean assumeValid, long size, long modifiedNanos, long changedNanos) {
    stages[stage.getNumber()] = new IndexStage(id, mode, skipWorktree, assumeValid, size, modifiedNanos, changedNanos);
    stageMask |= stage.getMask();
  }

  void setStatus(@NotNull IndexStatus status) {
    this.status = status;
  }

  void setHeadObject(@NotNull ObjectKey id, @NotNull FileMode2 mode) {
    headObject = new ObjectRef(mode, id);
  }

  /**
   * getChange and getRename return the status and HEAD object that freeze checks.
   */
  @Nullable
  IndexStatus getChange() {
    return status;
  }

  @Nullable
  ObjectRef getRename() {
    return headObject;
  }

  @NotNull
  @Override
  public NodeKind getKind() {
    // Takes the index mode, else the HEAD object's mode; with neither, the node is a directory.
    final FileMode2 mode = getFileMode() != null ? getFileMode() : getBaseMode();
    return mode != null ? NodeKind.of(mode) : NodeKind.directory;
  }

  @Override
  public boolean isTree() {
    // A sparse node with no stage counts as a tree even without children.
    return !children.isEmpty() || sparse && getEntry() == null;
  }

  @Override
  public boolean isSubmodule() {
    return getKind() == NodeKind.submodule;
  }

  /**
   * Returns the lowest-numbered stage present; with stages 2 and 3 set it returns stage 2.
   */
  @Nullable
  @Override
  public IndexStage getEntry() {
    for (IndexStage stage : stages) {
      if (stage != null) {
        return stage;
      }
    }
    return null;
  }

  @Nullable
  @Override
  public IndexStage getStageEntry(@Nullable ConflictStage stage) {
    // A null stage asks for the first present stage instead of a specific slot.
    return stage == null ? getEntry() : stages[stage.getNumber()];
  }

  @Nullable
  @Override
  public ObjectKey getIndexId() {
    final IndexStage entry = getEntry();
    return entry != null ? entry.getObjectId() : null;
  }

  @Nullable
  @Override
  public FileMode2 getFileMode() {
    final IndexStage entry = getEntry();
    return entry != null ? entry.getFileMode() : null;
  }

  @Nullable
  @Override
  public ObjectKey getTheirsObjectId() {
    return headObject != null ? headObject.getId() : null;
  }

  @Nullable
  @Override
  public FileMode2 getBaseMode() {
    return headObject != null ? headObject.getType() : null;
  }

  @Nullable
  @Override
  public IndexStatus getStatus() {
    return status;
  }

  /**
   * Returns the highest stage above 0 that is set, else 0; stages 1, 2 and 3 give 3.
   */
  @Override
  public int getStage() {
    for (int i = stages.length - 1; i > 0; i--) {
      if (stages[i] != null) {
        return i;
      }
    }
    return 0;
  }

  @Override
  public int getStageMask() {
    return stageMask;
  }

  @Override
  public boolean isResolved() {
    // A node with no stages at all also counts as resolved.
    return getStage() == 0;
  }

  @Override
  public boolean isAssumeValid() {
    final IndexStage entry = getEntry();
    return entry != null && entry.assumeValid;
  }

  @Override
  public boolean isSkipWorktree() {
    final IndexStage entry = getEntry();
    return entry != null && entry.skipWorktree;
  }

  @Override
  public boolean isIntentToAdd() {
    return status == IndexStatus.intentToAdd;
  }

  @Override
  public int getSize() {
    final IndexStage entry = getEntry();
    // Narrows the stored long size to int; without a stage the size is 0.
    return entry != null ? (int)entry.size : 0;
  }

  @Override
  public long getModifiedNanos() {
    final IndexStage entry = getEntry();
    return entry != null ? entry.modifiedNanos : 0;
  }

  @Override
  public long getChangedNanos() {
    final IndexStage entry = getEntry();
    return entry != null ? entry.changedNanos : 0;
  }

  @Override
  public String toString() {
    return spec.toString();
  }
}
