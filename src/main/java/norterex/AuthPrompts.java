package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The options to open the secure store with where the user may be asked.
 */
public final class AuthPrompts {

  private AuthPrompts() {
  }

  @NotNull
  public static StoreOptions create(@NotNull ProcessContext context) {
    return new StoreOptions(ConfigScope2.DEFAULT);
  }
}
