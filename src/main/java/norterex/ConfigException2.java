/*
 * Builds repository exceptions for configuration errors. The location, with an optional line
 * number, is put into the message. Factories that take a cause attach it with initCause after
 * construction, since the private constructor takes no cause.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigException2 extends RepoException {

  private ConfigException2(String message, @Nullable String details) {
    super(message, details);
  }

  @NotNull
  public static ConfigException2 create(@NotNull String location, @Nullable Integer line, @NotNull String message) {
    return new ConfigException2(message + " (" + toLocation(location, line) + ")", null);
  }

  @NotNull
  public static ConfigException2 forLocation(@NotNull String location, @Nullable Integer line, @NotNull Throwable cause) {
    // Here the location comes first, followed by the cause's own message.
    final ConfigException2 exception = new ConfigException2(toLocation(location, line) + ": " + cause.getMessage(), null);
    exception.initCause(cause);
    return exception;
  }

  @NotNull
  public static ConfigException2 withDetails(@NotNull String message, @Nullable String details, @NotNull Throwable cause) {
    final ConfigException2 exception = new ConfigException2(message, details);
    exception.initCause(cause);
    return exception;
  }

  @NotNull
  private static String toLocation(@NotNull String location, @Nullable Integer line) {
    // A null line leaves the location unchanged.
    return line != null ? location + ", line " + line : location;
  }
}
