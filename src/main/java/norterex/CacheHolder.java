/*
 * Holds one cache-settings object, created along with the holder.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class CacheHolder {
  @NotNull private final CacheSettings settings = new CacheSettings();

  @NotNull
  CacheSettings getSettings() {
    return settings;
  }
}
