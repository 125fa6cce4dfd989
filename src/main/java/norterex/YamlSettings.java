package norterex;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings kept in a YAML file as a map of keys to values. A key the file doesn't hold is looked up in the parent
 * settings, if any; each change is written at once through the saver and reported to the listeners.
 */
public class YamlSettings {
   private static final Logger LOG = LoggerFactory.getLogger("norterex.settings");

   protected final Store store = new Store();
   private final Path path;
   private final SettingsSaver saver;
   private final @Nullable YamlSettings parent;
   private final Set<PropertyChangeListener> listeners;
   private final Map<String, String> values = new TreeMap<>();
   private boolean readFailed;

   protected YamlSettings(@NotNull Path path, @NotNull SettingsSaver saver, @Nullable YamlSettings parent, @NotNull Set<PropertyChangeListener> listeners) {
      this.path = path;
      this.saver = saver;
      this.parent = parent;
      this.listeners = listeners;
      // Each "key: value" line is split at its first colon and trimmed, so "a: b:c" gives key "a"
      // and value "b:c". Lines starting with # or lacking a key are skipped, and a later duplicate
      // wins.
      if (Files.isRegularFile(path)) {
         try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
               final int colon = line.indexOf(':');
               if (colon > 0 && !line.startsWith("#")) {
                  values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
               }
            }
         }
         catch (IOException ex) {
            LOG.error("Could not read the settings of " + path, ex);
            // From here on set() never calls the saver, which would be handed a map lacking the
            // file's unread values.
            readFailed = true;
         }
      }
   }

   /**
    * The values of the file, read and written by the settings of a subclass.
    */
   public final class Store {
      @Nullable
      public String get(@NotNull String key) {
         synchronized (values) {
            if (values.containsKey(key)) {
               return values.get(key);
            }
         }
         return parent != null ? parent.store.get(key) : null;
      }

      public void set(@NotNull String key, @NotNull String value) {
         // Read before locking and may come from the parent. Listeners hear only of a change to
         // what get() returns, and are called outside the lock.
         final String old = get(key);
         synchronized (values) {
            values.put(key, value);
            if (!readFailed) {
               saver.save(path, values);
            }
         }
         if (!value.equals(old)) {
            for (PropertyChangeListener listener : listeners) {
               listener.propertyChange(new PropertyChangeEvent(YamlSettings.this, key, old, value));
            }
         }
      }
   }
}
