package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's clipboard, as the app context hands it out.
 */
public interface ClipboardService {
  /**
   * Puts the text on the clipboard for the owner (a window or control, or null).
   */
  void apply(@Nullable Object owner, @NotNull String text);
}
