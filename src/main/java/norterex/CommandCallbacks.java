package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where a command asks the user before it runs.
 */
public interface CommandCallbacks {
  @NotNull
  Answer ask(@NotNull String title, @NotNull ProcessContext context);
}
