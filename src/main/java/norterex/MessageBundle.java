/*
 * Appends each event as one UTF-8 line to a file, creating its parent directories first. An
 * IOException is logged as a warning, not thrown. getSentFile places the file beside the settings
 * file.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.NotNull;

/**
 * The usage statistics: one line per event, in the file that is sent as is.
 */
public final class MessageBundle {

  private static final Logger log = LoggerFactory.getLogger("norterex.usage");

  @NotNull
  public static Path getSentFile(@NotNull SettingsStore settings) {
    return settings.getFile().toAbsolutePath().resolveSibling("usage-statistics.txt");
  }

  @NotNull
  private final Path file;

  public MessageBundle(@NotNull Path file) {
    this.file = file;
  }

  /**
   * Synchronized so concurrent events recorded through one instance don't interleave their
   * appends.
   */
  public synchronized void record(@NotNull String event) {
    try {
      Files.createDirectories(file.getParent());
      Files.writeString(file, event + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      log.warn("Failed to record usage event '" + event + "': " + e.getMessage());
    }
  }
}
