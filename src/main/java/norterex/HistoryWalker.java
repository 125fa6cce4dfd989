package norterex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads commits of a repository and walks their ancestors.
 */
public final class HistoryWalker {

  private static final int SIDE = 1;

  @NotNull
  private final Repository3 repository;
  private final Map<ObjectKey, Node> nodes = new HashMap<>();
  private final Traversal traversal = new Traversal();

  HistoryWalker(@NotNull Repository3 repository) {
    this.repository = repository;
  }

  /**
   * @return null if the repository lacks the commit
   */
  @Nullable
  public CommitNode getNode(@NotNull ObjectKey commitId) throws RepoException {
    return load(commitId);
  }

  @NotNull
  public Traversal getTraversal() {
    return traversal;
  }

  @Nullable
  private Node load(@NotNull ObjectKey commitId) throws RepoException {
    if (!nodes.containsKey(commitId)) {
      Node node;
      try {
        node = new Node(commitId, repository.loadObject(commitId, CommitMessageParser.DEFAULT).getParents());
      } catch (MissingObjectException2 e) {
        node = null;
      }
      nodes.put(commitId, node);
    }
    return nodes.get(commitId);
  }

  public final class Traversal {

    private Traversal() {
    }

    /**
     * Visits each ancestor of the node once, the first-parent line first, until the visitor returns false. The depth is
     * the number of generations on the path the ancestor was reached by; the flags are 0 for the first-parent line. A
     * commit the repository lacks is visited, but not its parents.
     */
    public void visitParents(@NotNull CommitNode node, @NotNull ParentVisitor visitor) throws RepoException {
      final Node start = load(node.getCommitId());
      if (start == null) {
        return;
      }
      final Set<ObjectKey> seen = new HashSet<>();
      final Deque<Step> steps = new ArrayDeque<>();
      push(steps, start, 1, 0);
      while (!steps.isEmpty()) {
        final Step step = steps.pop();
        if (!seen.add(step.commitId())) {
          continue;
        }
        final Node parent = load(step.commitId());
        if (!visitor.visit(parent != null ? parent : new Node(step.commitId(), List.of()), step.flags(), step.depth())) {
          return;
        }
        if (parent != null) {
          push(steps, parent, step.depth() + 1, step.flags());
        }
      }
    }

    private static void push(@NotNull Deque<Step> steps, @NotNull Node child, int depth, int flags) {
      for (int i = child.parents.size() - 1; i >= 0; i--) {
        steps.push(new Step(child.parents.get(i), depth, i == 0 ? flags : flags | SIDE));
      }
    }
  }

  public interface ParentVisitor {

    boolean visit(@NotNull CommitNode node, int flags, int depth);
  }

  private record Step(@NotNull ObjectKey commitId, int depth, int flags) {
  }

  private static final class Node implements CommitNode {

    @NotNull
    private final ObjectKey commitId;
    @NotNull
    private final List<ObjectKey> parents;

    private Node(@NotNull ObjectKey commitId, @NotNull List<ObjectKey> parents) {
      this.commitId = commitId;
      this.parents = parents;
    }

    @NotNull
    @Override
    public ObjectKey getCommitId() {
      return commitId;
    }
  }
}
