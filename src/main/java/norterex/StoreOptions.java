package norterex;

import org.jetbrains.annotations.NotNull;

public final class StoreOptions {

  /**
   * Stores a secure value without asking the user now.
   */
  public static final StoreOptions DEFERRED = new StoreOptions(ConfigScope2.DEFAULT);

  private final ConfigScope2 accessMode;

  public StoreOptions(@NotNull ConfigScope2 accessMode) {
    this.accessMode = accessMode;
  }

  @NotNull
  public ConfigScope2 getAccessMode() {
    return accessMode;
  }
}
