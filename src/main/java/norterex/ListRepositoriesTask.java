/*
 * Fetches the repository list for one hosting provider away from the UI thread, and keeps retrying
 * until a listing succeeds or the user gives up. If an attempt fails, or the settings lack OAuth
 * support, a modal edit dialog opens on the UI thread with the last error, and the settings it
 * returns drive the next attempt. Cancelling that dialog closes the repository dialog. On success
 * the settings become the provider override and the list is handed to the dialog on the UI thread.
 */
package norterex;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ListRepositoriesTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger("norterex.clone.hostingprovider");

    private final RepositorySelectDialog dialog;
    private final ProviderContext context;
    private final ProcessContext processContext;

    public ListRepositoriesTask(RepositorySelectDialog dialog, @NotNull ProviderContext context, @NotNull ProcessContext processContext) {
        this.dialog = dialog;
        this.context = context;
        this.processContext = processContext;
    }

    @Override
    public void run() {
        // A null result from the first fetch ends the task without showing any dialog.
        RemoteSettings settings = context.provider.tryFetchSettings(context.settings, AuthPrompts.create(this.processContext));
        if (settings == null) {
            return;
        }
        // The update clause runs after each failed attempt: fetchNextPage shows the edit dialog
        // with the last error and returns null on cancel, which ends the loop.
        for (String errorMessage = null; settings != null; settings = this.fetchNextPage(settings, errorMessage)) {
            errorMessage = null;
            if (settings.isOAuthSupported()) {
                context.registry.getStatistics().record("provider.listRepositories." + context.definition.getName());

                final HostingProvider2 session = context.definition.createSession(processContext);
                try {
                    List<RepositoryEntry> repositories = session.listRepositories(settings);
                    context.provider.setOverride(settings);
                    ThreadChecker.runInUi(() -> dialog.setRepositories(repositories), dialog);
                    return;
                } catch (IllegalArgumentException e) {
                    log.error(e.getMessage(), e);
                    errorMessage = "HTTP authentication problem. Probably the username/password combination is too long?";
                } catch (SSLHandshakeException e) {
                    log.error(e.getMessage(), e);
                    Dialogs.showInfo("sgHostingProviderQuerySslFailure", "SSL failure", e.getMessage(), null, false, processContext);
                    errorMessage = e.getMessage();
                } catch (IOException | RepoException e) {
                    log.error(e.getMessage(), e);
                    errorMessage = e.getMessage();
                } catch (ApiException e) {
                    log.error(e.getMessage(), e);
                    // An ApiException leaves the loop at once, without offering the edit dialog.
                    break;
                }

                // Only the argument, SSL and I/O-style failures reach this line; a timeout, for
                // example, becomes "Connection to 'name' failed: timeout" for the next edit
                // dialog.
                errorMessage = "Connection to '" + session.getName() + "' failed: " + errorMessage;
            }
        }
    }

    @Nullable
    private RemoteSettings fetchNextPage(@NotNull RemoteSettings settings, @Nullable String errorMessage) {
        HostingProviderEditDialog editor = ThreadChecker.syncCall(() -> {
            final HostingProviderEditDialog edit = new HostingProviderEditDialog(context.definition, settings, context.allProviders, errorMessage, context.executor, processContext);
            return edit.show(DialogMode.MODAL) == SWT.OK ? edit : null;
        });

        if (editor != null) {
            RemoteSettings result = editor.getAccount();

            // Storing the override and updating the provider registry are deferred to a later UI
            // turn, while the edited settings are returned at once for the next attempt.
            ThreadChecker.runLater(() -> {
                RemoteSettings account = editor.getAccount();
                context.provider.setOverride(account);
                context.registry.setProviders((Collection) context.providers);
            });
            return result;
        } else {
            ThreadChecker.runLater(() -> dialog.cancelDialog());
            return null;
        }
    }
}
