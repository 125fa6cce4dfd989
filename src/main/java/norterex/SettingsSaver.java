/*
 * Writes a map as key: value lines to a file in UTF-8, creating missing parent directories first.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a settings file as a YAML map, one {@code key: value} line a setting.
 */
public final class SettingsSaver {
   private static final Logger LOG = LoggerFactory.getLogger("norterex.settings");

   public void save(@NotNull Path path, @NotNull Map<String, String> values) {
      final StringBuilder text = new StringBuilder();
      // Keys and values go out as they are, without quoting or escaping, in the map's iteration
      // order.
      values.forEach((key, value) -> text.append(key).append(": ").append(value).append('\n'));
      try {
         Files.createDirectories(path.toAbsolutePath().getParent());
         // Files.writeString creates the file or truncates an existing one before writing.
         Files.writeString(path, text);
      }
      catch (IOException ex) {
         // A failed save is only logged; the caller cannot tell it failed.
         LOG.error("Could not save the settings to " + path, ex);
      }
   }
}
