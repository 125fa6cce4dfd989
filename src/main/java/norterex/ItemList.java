/*
 * A list held in an ArrayList that runs every listener after each set, add or remove, without
 * saying what changed. Bulk methods from AbstractList go through these single steps, so clearing
 * three items runs the listeners three times.
 */
package norterex;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The items of a table; the table follows each change.
 */
public final class ItemList<T> extends AbstractList<T> {

  private final List<T> items = new ArrayList<>();
  private final List<Runnable> listeners = new ArrayList<>();

  void addListener(@NotNull Runnable listener) {
    listeners.add(listener);
  }

  @Override
  public T get(int index) {
    return items.get(index);
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public T set(int index, T item) {
    final T previous = items.set(index, item);
    changed();
    return previous;
  }

  @Override
  public void add(int index, T item) {
    items.add(index, item);
    changed();
  }

  @Override
  public T remove(int index) {
    final T removed = items.remove(index);
    changed();
    return removed;
  }

  private void changed() {
    // Listeners run in the order they were added, on the thread that changed the list.
    listeners.forEach(Runnable::run);
  }
}
