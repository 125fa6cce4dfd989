package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the repository views reach the hosting servers with, as the app context hands it out.
 */
public interface RepositorySupport {
  @NotNull
  HttpClientFactory getClient();
}
