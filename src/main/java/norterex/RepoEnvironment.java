package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The window a repository view lives in: its shell, its context, the repository it reads the index of, and whom to
 * tell about the repository the view shows.
 */
public interface RepoEnvironment {
  @NotNull
  Shell getShell();

  @NotNull
  ProcessContext getProcessContext();

  @NotNull
  Repository getIndexSupport();

  @NotNull
  Consumer<Repository> getRepositoryConsumer();

  boolean isDisposed();
}
