package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Messages {

  private Messages() {
  }

  /**
   * @return the full commit message: the subject line, then the body after a blank line
   */
  @NotNull
  public static String create(@NotNull String message, @Nullable String body) {
    final String subject = message.strip();
    return body == null || body.isBlank() ? subject + "\n" : subject + "\n\n" + body.strip() + "\n";
  }
}
