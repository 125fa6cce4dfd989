/*
 * Holds the identity formatter given to commands; it is set once when the object is built and
 * never replaced.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CommandConfig {

  private final IdentFormatter formatter;

  public CommandConfig(@NotNull IdentFormatter formatter) {
    this.formatter = formatter;
  }

  @NotNull
  public IdentFormatter getFormatter() {
    return formatter;
  }
}
