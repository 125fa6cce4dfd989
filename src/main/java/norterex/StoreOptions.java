package norterex;

import org.jetbrains.annotations.NotNull;

public final class StoreOptions {

  private final ConfigScope2 accessMode;

  public StoreOptions(@NotNull ConfigScope2 accessMode) {
    this.accessMode = accessMode;
  }

  @NotNull
  public ConfigScope2 getAccessMode() {
    return accessMode;
  }
}
