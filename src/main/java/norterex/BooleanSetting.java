package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A boolean of a settings file, its default while the file doesn't hold it.
 */
public final class BooleanSetting {
   private final String key;
   private final boolean defaultValue;
   private final YamlSettings.Store store;

   public BooleanSetting(@NotNull String key, boolean defaultValue, @NotNull YamlSettings.Store store) {
      this.key = key;
      this.defaultValue = defaultValue;
      this.store = store;
   }

   public boolean get() {
      final String value = store.get(key);
      return value != null ? Boolean.parseBoolean(value) : defaultValue;
   }

   public void set(boolean value) {
      store.set(key, String.valueOf(value));
   }
}
