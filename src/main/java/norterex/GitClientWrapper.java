package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Gives access to the repository a client works on.
 */
public abstract class GitClientWrapper {

  private final Repository client;

  protected GitClientWrapper(@NotNull Repository client) {
    this.client = client;
  }

  @NotNull
  public Repository getRepository() {
    return client;
  }

  @NotNull
  public StoreOptions getOptions() {
    return client.getOptions();
  }
}
