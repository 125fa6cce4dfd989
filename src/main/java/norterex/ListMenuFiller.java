package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Fills the context menu of a list with the actions for its selected items.
 */
@FunctionalInterface
public interface ListMenuFiller {

  void fillMenu(@NotNull MenuBuilder table, @NotNull List selection);
}
