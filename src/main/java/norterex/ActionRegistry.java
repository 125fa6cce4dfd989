package norterex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The actions of the repository window by the id of the group they belong to.
 */
public final class ActionRegistry {
  private final Map<String, List<AbstractAction>> groups = new LinkedHashMap<>();

  public void register(@NotNull String id, @NotNull List<AbstractAction> actions) {
    groups.put(id, List.copyOf(actions));
  }

  @NotNull
  public List<AbstractAction> getActionGroup(@NotNull String id) {
    return groups.getOrDefault(id, List.of());
  }

  /**
   * @return the first action of the group, null if it has none
   */
  @Nullable
  public AbstractAction getAction(@NotNull String id) {
    final List<AbstractAction> group = getActionGroup(id);
    return group.isEmpty() ? null : group.get(0);
  }
}
