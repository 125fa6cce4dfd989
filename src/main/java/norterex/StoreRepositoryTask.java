/*
 * Runs in the background to check the connection for one set of remote settings, and on success
 * returns a UI continuation that passes those settings and the provider to the success listener.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StoreRepositoryTask extends BackgroundTask {
    private final HostingProvider store;
    private final RemoteSettings repository;
    private final ProviderSuccessListener callback;

    public StoreRepositoryTask(@NotNull HostingProvider store, @NotNull RemoteSettings repository, @NotNull ProviderSuccessListener callback, @NotNull TaskOwner parent) {
        super(parent);
        this.store = store;
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    @Nullable
    protected UiContinuation execute(@NotNull ProgressMonitor monitor, @NotNull LineListener listener, @NotNull ProcessContext context) throws RepoException {
        try {
            this.store.checkConnection(repository, context);
        } catch (IOException e) {
            throw new RepoException(e);
        } catch (ApiException e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        return ctx -> callback.success(repository, store);
    }
}
