/*
 * Static accessors over a repository's getConfig2() result: a boolean setting that falls back to a
 * default, and the AutoCrlf built by AutoCrlf.fromConfig.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Reads git settings of a repository.
 */
final class GitConfigUtil {

  private GitConfigUtil() {
  }

  static boolean getBoolean(@NotNull Repository3 repository, @NotNull String section, @NotNull String name, boolean defaultValue) {
    return repository.getConfig2().getBoolean(section, null, name, defaultValue);
  }

  @NotNull
  static AutoCrlf getAutoCrlf(@NotNull Repository3 repository) {
    return AutoCrlf.fromConfig(repository.getConfig2());
  }
}
