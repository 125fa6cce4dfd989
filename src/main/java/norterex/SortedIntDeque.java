/*
 * An IntDeque that keeps its items in a TreeSet as well, so firstOrDefault returns the smallest
 * item rather than the front one. Adding an item that is already present fails a precondition.
 * Every removal checks that both structures agree.
 */
package norterex;

import java.util.SortedSet;
import java.util.TreeSet;

class SortedIntDeque extends IntDeque
{
  // The same items in sorted order:
  private final SortedSet<Integer> sortedItems = new TreeSet<>();

  @Override
  public void addFirst(int item) {
    Preconditions.check(sortedItems.add(item));
    super.addFirst(item);
  }

  @Override
  public void addLast(int index) {
    Preconditions.check(sortedItems.add(index));
    super.addLast(index);
  }

  @Override
  public int pollFirst() {
    int item = super.pollFirst();
    Preconditions.check(sortedItems.remove(item));
    return item;
  }

  @Override
  public boolean remove(int item) {
    boolean modified = super.remove(item);
    Preconditions.check(sortedItems.remove(item) == modified);
    return modified;
  }

  @Override
  public void clear() {
    super.clear();
    sortedItems.clear();
  }

  public int firstOrDefault(int defaultValue) {
    // An empty deque returns the caller's default; GraphLayoutSorter passes MAX_VALUE when looking
    // for roots to merge and 0 when placing children.
    return sortedItems.size() > 0 ? sortedItems.first() : defaultValue;
  }
}
