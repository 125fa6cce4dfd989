/*
 * Answers whether one commit index reaches another by following child links in a CommitGraph,
 * caching each answer per ordered pair so that repeated and recursive queries reuse it.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

class ReachabilityCache
{
  private final Map<Pair<Integer, Integer>, Boolean> cache = new HashMap<>();

  /**
   * Walks single-child chains in a loop and recurses only at forks; a commit counts as its own
   * ancestor.
   */
  public boolean isAncestor(int older, int maybeChild, @NotNull final CommitGraph graph) {
    if (Objects.equals(older, maybeChild)) {
      return true;
    }
    final Pair<Integer, Integer> key = new Pair<>(older, maybeChild);
    Boolean result = this.cache.get(key);
    if (result != null) {
      return result;
    }

    final List<Integer> queue = new ArrayList<>();
    queue.add(older);

    int current = older;
    algorithm:
    while (current <= maybeChild) {
      final List<Integer> children = graph.getChildren(current);
      if (children.isEmpty()) {
        break; // fast escape
      }
      if (children.contains(maybeChild)) {
        result = true;
        break algorithm;
      } else if (children.size() >= 2) {
        for (final Integer child : children) {
          if (isAncestor(child, maybeChild, graph)) {
            result = true;
            break algorithm;
          }
        }
        // If no branch of the fork reaches the target, the answer is false with no further
        // walking.
        break algorithm;
      }
      current = children.get(0); // continue with the first child
    }
    // Null here means the chain ended or passed the target: a chain 3→5→8 searched for 6 stops at
    // 8 and yields false.
    if (result == null) {
      result = false;
    }
    cache.put(key, result);
    return result;
  }
}
