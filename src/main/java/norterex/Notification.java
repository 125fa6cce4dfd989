/*
 * Builds the full text from the message and the details a subclass writes, then logs it at the
 * level its severity gives. Only when the dialog flag is set is it also shown later on the UI
 * thread in a message box, where confirming runs the listener. The notification passes itself as
 * the context for the details.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message to the user: logged, and shown in a dialog if asked to; confirming the dialog runs the listener.
 */
public abstract class Notification implements Context {

    private static final Logger log = LoggerFactory.getLogger("norterex.notification");

    @NotNull
    private final String key;
    @Nullable
    private final String title;
    @NotNull
    private final String message;
    @NotNull
    private final Severity severity;
    private final boolean dialog;
    @Nullable
    private final NotificationListener listener;

    protected Notification(@NotNull String key, @Nullable String title, @NotNull String message, @NotNull Severity severity,
                           @Nullable NotificationAction action, boolean dialog, @Nullable NotificationListener listener) {
        this.key = key;
        this.title = title;
        this.message = message;
        this.severity = severity;
        this.dialog = dialog;
        this.listener = listener;
    }

    public abstract void addDetails(@NotNull Output output, @NotNull Context context);

    public void show() {
        final StringBuilder details = new StringBuilder();
        // The subclass writes its details through the builder's append; an empty builder means
        // there are no details.
        addDetails(details::append, this);

        // Details follow the message after a blank line; with no details the text is the message
        // alone.
        final String text = message + (details.length() > 0 ? "\n\n" + details : "");
        switch (severity) {
            // Each log line starts with the key, so the entries of one notification can be found
            // by it.
            case ERROR -> log.error(key + ": " + text);
            case WARNING -> log.warn(key + ": " + text);
            default -> log.info(key + ": " + text);
        }

        if (!dialog) {
            return;
        }

        // The box is built and opened later on the UI thread, so show returns without waiting for
        // it.
        ThreadChecker.runLater(() -> {
            final Shell shell = new Shell(ThreadChecker.getDisplay());
            try {
                // Error and warning get their own icons; any other severity shows the information
                // icon.
                final int icon = severity == Severity.ERROR ? SWT.ICON_ERROR : severity == Severity.WARNING ? SWT.ICON_WARNING : SWT.ICON_INFORMATION;
                // Cancel is offered only when there is a listener to run; otherwise OK alone just
                // closes the box.
                final MessageBox box = new MessageBox(shell, icon | (listener != null ? SWT.OK | SWT.CANCEL : SWT.OK));
                // Without a title the product name is used.
                box.setText(title != null ? title : Product.getName());
                box.setMessage(text);
                // The listener runs only if the user chose OK; Cancel or closing the box runs
                // nothing.
                if (box.open() == SWT.OK && listener != null) {
                    listener.run();
                }
            } finally {
                // The temporary parent shell is disposed even if opening the box or the listener
                // throws.
                shell.dispose();
            }
        });
    }
}
