package norterex;

import java.util.Map;

import com.syntevo.norterex.Menus;
import org.jetbrains.annotations.NotNull;

/**
 * Where the main window's menu items are, by their id, for texts that point the user at them.
 */
final class MenuItems {

  private static final Map<String, String> NAMES = Map.of(Menus.CLONE_REPOSITORY, "Repository > Clone");

  @NotNull
  String getMenuItemName(@NotNull String id) {
    return NAMES.getOrDefault(id, id);
  }
}
