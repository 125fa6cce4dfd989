package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The hosting state of a repository, as a HostingIntegration is given it.
 */
public interface RepositoryState {

  @NotNull
  GraphLayout getRepository();
}
