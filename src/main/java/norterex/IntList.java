package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The parent index of a repository's commit graph: each commit by its number, with the numbers of its parents.
 */
public final class IntList {
  private final Map<ObjectKey, Integer> numbers = new HashMap<>();
  private final List<ObjectKey> keys = new ArrayList<>();
  private final List<int[]> parents = new ArrayList<>();

  IntList(@NotNull List<NodeRef> nodes) {
    for (NodeRef node : nodes) {
      numbers.put(node.getKey(), keys.size());
      keys.add(node.getKey());
    }
    for (NodeRef node : nodes) {
      parents.add(node.getParents().stream().filter(numbers::containsKey).mapToInt(numbers::get).toArray());
    }
  }

  int size() {
    return keys.size();
  }

  /**
   * @return the commit's number, -1 for a commit the index lacks
   */
  int indexOf(@NotNull ObjectKey key) {
    return numbers.getOrDefault(key, -1);
  }

  @NotNull
  ObjectKey get(int index) {
    return keys.get(index);
  }

  @NotNull
  int[] getParents(int index) {
    return parents.get(index);
  }
}
