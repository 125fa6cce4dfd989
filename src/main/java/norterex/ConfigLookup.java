/*
 * Serves bugtraq settings from a Config2 object, checking required arguments before each lookup
 * and turning config failures into BugtraqConfigException so callers see a single checked
 * exception type.
 */
package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ConfigLookup implements BugtraqConfig {

  private final Config2 configFile;

  public ConfigLookup(Config2 configFile) {
    this.configFile = configFile;
  }

  @Override
  public Collection getAll(@NotNull String key) throws BugtraqConfigException {
    if (key == null) {
      failNull(0);
    }
    try {
      return this.configFile.getSubsections(key);
    } catch (RuntimeException e) {
      throw new BugtraqConfigException(e);
    }
  }

  @Override
  public String getValue(@NotNull String section, @Nullable String subsection, @NotNull String key) throws BugtraqConfigException {
    if (section == null) {
      failNull(1);
    }
    if (key == null) {
      failNull(2);
    }
    // The subsection may be null and is passed through to Config2 as is.
    try {
      return this.configFile.getString(section, subsection, key);
    } catch (Exception e) {
      throw new BugtraqConfigException(e);
    }
  }

  // Reports a @NotNull violation for the given parameter.
  private static void failNull(int index) {
    Object[] args = new Object[1];
    switch (index) {
      case 2:
        args[0] = "2";
        break;
      default:
        args[0] = "0";
        break;
    }
    // Always ends in IllegalArgumentException, so callers never continue past a failed null check.
    String message = String.format("Argument %s for @NotNull parameter must not be null", args);
    throw new IllegalArgumentException(message);
  }
}
