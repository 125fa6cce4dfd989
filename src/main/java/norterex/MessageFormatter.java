package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Formats a commit message as Git's "strip" clean-up does, comments aside: lines without trailing whitespace, no
 * leading or repeated blank lines.
 */
public final class MessageFormatter {
  private MessageFormatter() {
  }

  @NotNull
  public static String format(@NotNull String message) {
    final List<String> lines = new ArrayList<>();
    for (String line : message.replace("\r\n", "\n").split("\n", -1)) {
      final String text = Strings.strip(line, " \t\r", false, true);
      if (!text.isEmpty() || !lines.isEmpty() && !lines.get(lines.size() - 1).isEmpty()) {
        lines.add(text);
      }
    }
    return String.join("\n", lines);
  }
}
