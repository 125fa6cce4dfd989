/*
 * Holds the action context and info for subclasses, which decide per target whether it can be
 * unregistered or has a url, and unregister it after confirmation.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class SubmoduleHandlerBase {
    final ActionContext context;
    final ActionInfo info;

    protected SubmoduleHandlerBase(ActionContext context, ActionInfo info) {
        this.context = context;
        this.info = info;
    }

    public abstract boolean isUnregisterable(@NotNull ActionTarget target);

    public abstract boolean hasUrl(@NotNull ActionTarget target);

    public abstract void confirmAndUnregister(@NotNull ActionTarget target);
}
