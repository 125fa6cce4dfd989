/*
 * Checks several conditions before the action may run: the base flag, the context's current mode
 * being one given at construction, action data with a selection, an action context, and canCopy.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An action of the repository window, enabled in its view modes when it can run on the window's selection.
 */
public abstract class AbstractViewAction extends AbstractAction {
  @NotNull private final ViewContext viewContext;
  @NotNull private final Set<ViewMode> modes;

  protected AbstractViewAction(@NotNull ViewContext viewContext, @NotNull ViewMode... modes) {
    this.viewContext = viewContext;
    // Set.of rejects duplicate or null modes with an exception.
    this.modes = Set.of(modes);
  }

  protected abstract boolean canCopy(@NotNull ActionData data, @NotNull ActionContext context);

  protected abstract void performCopy(@NotNull ActionData data, @NotNull ActionContext context);

  @Override
  protected boolean isEnabled() {
    final ActionData data = viewContext.getActionData();
    final ActionContext context = viewContext.getActionContext();
    return super.isEnabled() && modes.contains(viewContext.getMode()) && data != null && context != null && data.getSelection() != null
           && canCopy(data, context);
  }

  @Override
  protected void perform() {
    // run calls this only after isEnabled passed, so both values are expected non-null here.
    performCopy(Preconditions.checkNotNull(viewContext.getActionData()), Preconditions.checkNotNull(viewContext.getActionContext()));
  }
}
