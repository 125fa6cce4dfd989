/*
 * Relays info and warning messages to popups drawn over the view's composite. Each call rejects
 * null text, then queues the popup on the UI thread through ThreadChecker.runInUi. The queued task
 * shows nothing once the model is inactive or disposed.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class DirectoryFilter
        implements ValueListener {

    final RepoViewModel model;

    final RepoEnvironment env;

    private final PopupNotifier filter;

    final ViewContext viewContext;

    DirectoryFilter(RepoViewModel model, RepoEnvironment env, ViewContext viewContext) {
        this.model = model;
        this.env = env;
        this.viewContext = viewContext;
        // The flag is true only when the shell holds no data under "norterex.wndIgnore". It is
        // read once here, so later changes to that data do not reach this notifier.
        this.filter = new PopupNotifier(this.env.getShell().getData("norterex.wndIgnore") == null);
    }

    @Override
    public void showInfo(@NotNull String value, int elementKey) {
        if (value == null) {
            throwNullArgument(0);
        }
        final ViewContext viewContext = this.viewContext;
        ThreadChecker.runInUi(() -> {
            // This check runs inside the task, so it sees the model state when the task runs
            // rather than when the call was made.
            if (!this.model.active || this.model.disposed) {
                return;
            }
            this.filter.showInfo(value, elementKey, PopupPosition.TOP_HALF, viewContext.getComposite());
        }, this.viewContext.getComposite());
    }

    @Override
    public void showWarning(@NotNull String key, int key2) {
        if (key == null) {
            throwNullArgument(1);
        }
        final ViewContext viewContext = this.viewContext;
        ThreadChecker.runInUi(() -> {
            if (!this.model.active || this.model.disposed) {
                return;
            }
            this.filter.showWarning(key, key2, PopupPosition.TOP_HALF, viewContext.getComposite());
        }, this.viewContext.getComposite());
    }

    private static void throwNullArgument(int parameterIndex) {
        String message = String.format(
                "Argument %s for @NotNull parameter must not be null", parameterIndex);
        throw new IllegalArgumentException(message);
    }
}
