/*
 * Builds a tree of path nodes while unfrozen, then answers lookups only after freeze. Node
 * creation and lookup keep the list of nodes as a stack of the most recently walked chain.
 * Consecutive specs under the same directory therefore start from the deepest shared node rather
 * than the root. Once frozen, resolve splits a spec into components and collects the matching
 * nodes into a PathStatus, and walk visits the tree depth-first.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusTree {

  static final boolean ASSERTIONS_ENABLED = Config.getBoolean("core.status.assertions", BuildInfo.isDebug());
  private final List nodes = new ArrayList();
  private final RefNode root;
  private final RefComponents components = new RefComponents();

  private boolean frozen;
  /**
   * Ids count up from 0 at the root, so nextId equals the number of nodes created.
   */
  private int nextId;

  public StatusTree() {
    this.root = new RefNode(nextId++, FilePathSpec.ROOT, "", null);
    this.nodes.add(root);
  }

  /**
   * Populate the given status object according to the contents of this tree.
   */
  public void resolve(@NotNull FilePathSpec spec, boolean exactMatch, PathStatus status) {
    Preconditions.checkState(frozen);

    status.setPath(spec);
    if (spec.isEmpty()) {
      status.addNode(root, true);
    } else {
      components.load(spec);
      resolveComponents(components, exactMatch, 0, root, status, true);
    }
    status.sort();
  }

  /**
   * Visit all nodes depth-first, starting at the root. Hidden children are skipped unless
   * <code>includeProvisional</code> is set.
   */
  public void walk(NodeVisitor visitor, boolean includeProvisional) {
    Preconditions.checkState(frozen);

    visitRecursive(root, null, visitor, includeProvisional);
  }

  public int getCount() {
    Preconditions.checkState(frozen);
    return nextId;
  }

  @Nullable
  RefNode findNode(@NotNull FilePathSpec spec) {
    RefNode node = nearest(spec);
    if (spec.equals(node.getPath())) {
      return node;
    }
    // Steps down one component at a time, pushing each node so later calls can start there; a
    // missing component returns null and leaves the partial chain on the stack.
    FilePathSpec currSpec = spec.relativeTo(node.getPath());
    while (!currSpec.isEmpty()) {
      FilePathSpec elementSpec = Preconditions.checkNotNull(currSpec.firstComponent());
      RefNode child = node.getChild(elementSpec.getName(), false, false);
      if (child == null) {
        return null;
      }
      node = child;
      currSpec = currSpec.relativeTo(elementSpec);
      nodes.add(node);
    }
    return node;
  }

  @NotNull
  RefNode createNode(@NotNull FilePathSpec spec, @NotNull FilePathSpec prefix, @NotNull String baseName) {
    Preconditions.checkState(!frozen);
    // Checked only when ASSERTIONS_ENABLED: spec must be exactly prefix plus baseName.
    Preconditions.checkState(!ASSERTIONS_ENABLED || prefix.contains(spec));
    Preconditions.checkState(!ASSERTIONS_ENABLED || prefix.child(baseName).equals(spec));

    RefNode node = nearest(spec);
    // Fast path when the parent is the nearest node, so only a get-or-create of one child is
    // needed; after creating a/b, creating a/b/c finds a/b here.
    if (prefix.equals(node.getPath())) {
      RefNode result = node.getChild(baseName, false, false);
      if (result == null) {
        result = new RefNode(nextId++, spec, baseName, node);
        node.addChild(result);
      }
      nodes.add(result);
      return result;
    }

    // Otherwise every missing intermediate node is created, each path being its parent's path plus
    // one name.
    FilePathSpec currSpec = spec.relativeTo(node.getPath());
    while (!currSpec.isEmpty()) {
      FilePathSpec elementSpec = Preconditions.checkNotNull(currSpec.firstComponent());
      String elementName = elementSpec.getName();
      RefNode child = node.getChild(elementName, false, false);
      if (child == null) {
        child = new RefNode(nextId++, node.getPath().child(elementName), elementName, node);
        node.addChild(child);
      }
      node = child;
      currSpec = currSpec.relativeTo(elementSpec);
      nodes.add(node);
    }

    return node;
  }

  void freeze(boolean allowProvisionals) {
    Preconditions.checkState(!frozen);

    frozen = true;
    root.freeze(allowProvisionals);
  }

  @NotNull
  private RefNode nearest(@NotNull FilePathSpec spec) {
    // Pops entries from the top until one contains spec; if the stack empties, an exception is
    // thrown.
    for (int i = nodes.size() - 1; i >= 0; i--) {
      RefNode node = (RefNode)nodes.get(i);
      if (node.getPath().contains(spec)) {
        return node;
      }
      nodes.remove(i);
    }
    throw new IllegalTimestampException();
  }

  private void resolveComponents(@NotNull RefComponents components, boolean exact, int idx, RefNode node, PathStatus result, boolean overlay) {
    // All components matched; the node replaces the status's current entry only if every step kept
    // overlay.
    if (idx == components.size()) {
      result.addNode(node, overlay);
      return;
    }
    String part = components.get(idx);

    RefNode exactChild = node.getChild(part, false, false);
    RefNode usedChild = node.getChild(part, exact, true);
    // When the preferred child is not the exact-name child, overlay is dropped so it cannot become
    // the current entry.
    if (usedChild != null) {
      if (exactChild != null) {
        Preconditions.checkState(exactChild == usedChild);
        resolveComponents(components, exact, idx + 1, exactChild, result, overlay);
      } else {
        resolveComponents(components, exact, idx + 1, usedChild, result, false);
      }
    } else {
      // No single child: every candidate is followed, and only the exact-name child keeps overlay.
      for (RefNode child : node.getChildren(part, exact)) {
        resolveComponents(components, exact, idx + 1, child, result, overlay && child == exactChild);
      }
    }
  }

  private void visitRecursive(RefNode node, @Nullable RefNode parent, NodeVisitor visitor, boolean allowProvisional) {
    visitor.process(node, parent);
    for (RefNode subNode : node.getChildren()) {
      Preconditions.checkNotNull(subNode, () -> "child != null");
      // A hidden child is skipped together with its whole subtree.
      if (!allowProvisional && subNode.isHidden()) {
        continue;
      }
      visitRecursive(subNode, node, visitor, allowProvisional);
    }
  }
}
