package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * What the Add and Edit buttons of a {@link ListEditButtons} do with the list's items.
 */
public interface ListEditHandler {

  ItemList getItems();

  void edit(Object object, EditorHost refresh, Runnable statusListener);

  void add(EditorHost refresh, @Nullable Object object, Consumer statusListener);
}
