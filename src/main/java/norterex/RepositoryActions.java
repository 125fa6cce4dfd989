/*
 * Generic contract, parameterized by the settings type A, for a page that both manages repository
 * configurations and supplies its own SWT control. prepareRepository is the only operation that
 * reports rejection, through ValidationException.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public interface RepositoryActions<A extends RemoteSettings> {
    void prepareRepository(@NotNull A definition) throws ValidationException;

    void removeRepository(@NotNull A context);

    void refreshRepository(@NotNull A repository);

    @NotNull
    Control createControl(@NotNull PageHost location, @NotNull Composite parent);

    void setInput(@NotNull PageContext browser);

    void setSelection(@NotNull EditorRegistry registry);

    void runInBackground(A config, Runnable task);
}
