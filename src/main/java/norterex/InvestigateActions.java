/*
 * Keeps an Investigate window's actions by id in the order they were registered, which is the
 * order getActions returns them. An action with no text of its own is given the text kept for its
 * id.
 */
package norterex;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The actions of an Investigate window by id, in the order its menu shows them.
 */
public final class InvestigateActions {

  public static final String FILE_LOG = "investigate.fileLog";
  public static final String REPOSITORY_LOG = "investigate.repositoryLog";

  /**
   * The display texts for the two known ids. Map.get returns null for any other id, so such an
   * action keeps no text.
   */
  private static final Map<String, String> TEXTS = Map.of(FILE_LOG, "Open &File Log", REPOSITORY_LOG, "Open &Repository Log");

  private final Map<String, AbstractAction> actions = new LinkedHashMap<>();

  public InvestigateActions(@NotNull Notifier notifier) {
  }

  void register(@NotNull String id, @NotNull AbstractAction action) {
    if (action.getText() == null) {
      action.setText(TEXTS.get(id));
    }
    // Registering an id again replaces its action but keeps the id's first position in the order.
    actions.put(id, action);
  }

  @NotNull
  Collection<AbstractAction> getActions() {
    return actions.values();
  }
}
