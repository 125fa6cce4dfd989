package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProviderConnector {
  @NotNull
  ProviderDataSource getDataSource();

  @Nullable
  ProviderSession tryConnect(@Nullable GraphLayout graph);

  /**
   * Establishes connection to the provider.
   * @throws RepoException if the connection to the provider could not be established.
   */
  @NotNull
  default ProviderSession connect(@NotNull GraphLayout graph) throws RepoException {
    ProviderSession providerSession = tryConnect(graph);
    if (providerSession == null) {
      throw new RepoException("Could not connect to provider");
    }
    return providerSession;
  }
}
