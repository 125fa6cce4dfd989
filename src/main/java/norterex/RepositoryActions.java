package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public interface RepositoryActions {
    void prepareRepository(@NotNull RemoteSettings definition) throws SetupException;

    void removeRepository(@NotNull RemoteSettings context);

    void refreshRepository(@NotNull RemoteSettings repository);

    @NotNull
    Control createControl(@NotNull PageHost location, @NotNull Composite parent);

    void setInput(@NotNull PageContext browser);

    void setSelection(@NotNull EditorRegistry registry);

    void runInBackground(RemoteSettings config, Runnable task);
}
