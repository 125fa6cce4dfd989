package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a view's action runs on: the selection of the view's log and the window that owns the action.
 */
public interface ActionData {
  @Nullable
  LogState getSelection();

  @NotNull
  Object getOwner();
}
