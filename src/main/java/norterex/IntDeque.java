package norterex;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class IntDeque implements Iterable<Integer>
{
  private final LinkedList<Integer> items = new LinkedList<>();

  @Override
  public String toString() {
    return items.toString();
  }

  @Override
  @NotNull
  public Iterator<Integer> iterator() {
    return items.iterator();
  }

  public final int size() {
    return items.size();
  }

  public final int peekFirst() {
    return items.getFirst();
  }

  public final boolean isEmpty() {
    return items.isEmpty();
  }

  //
  // Modifying methods
  //

  // Inserts the specified element at the front of this deque.
  public void addFirst(final int item) {
    items.add(0, item);
  }

  public final void addAll(final IntDeque rightRemoved) {
    for (final Integer item : Lists.copyOf(rightRemoved.items)) {
      addFirst(item);
    }
  }

  // Inserts the specified element at the end of this deque.
  public void addLast(final int index) {
    items.add(index);
  }

  // Removes and returns the first element.
  public int pollFirst() {
    return items.removeFirst();
  }

  public boolean remove(final int item) {
    return items.remove(Integer.valueOf(item));
  }

  public final boolean removeAll(final IntDeque removed) {
    boolean modified = false;
    for (final int n : removed.items) {
      modified |= remove(n);
    }
    return modified;
  }

  public void clear() {
    items.clear();
  }
}
