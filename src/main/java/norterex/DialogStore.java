/*
 * Keeps window bounds per key in a properties file. The constructor loads the file if it exists.
 * getBounds parses the stored rectangle, and setBounds updates one entry and rewrites the whole
 * file. Both accessors are synchronized on the store.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DialogStore {
   private static final Logger LOGGER = LoggerFactory.getLogger("norterex.dialogs");

   private final Path file;
   private final Properties bounds = new Properties();

   public DialogStore(@NotNull Path file) throws IOException {
      this.file = file;
      if (Files.isRegularFile(file)) {
         try (InputStream in = Files.newInputStream(file)) {
            bounds.load(in);
         }
      }
   }

   @Nullable
   public synchronized Rectangle getBounds(@NotNull String key) {
      final String value = bounds.getProperty(key);
      if (value == null) {
         return null;
      }
      // Expects four comma-separated integers as setBounds writes them; for example
      // "10,20,300,200" gives x 10, y 20, width 300 and height 200.
      final String[] parts = value.split(",");
      return new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
   }

   public synchronized void setBounds(@NotNull String key, @NotNull Rectangle rectangle) {
      bounds.setProperty(key, rectangle.x + "," + rectangle.y + "," + rectangle.width + "," + rectangle.height);
      try (OutputStream out = Files.newOutputStream(file)) {
         bounds.store(out, null);
      }
      catch (IOException e) {
         // A failed write is only logged, so the new bounds still stay in memory for later
         // getBounds calls.
         LOGGER.warn("Failed to write " + file + ": " + e.getMessage());
      }
   }
}
