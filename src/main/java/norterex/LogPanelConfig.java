package norterex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * How the log shows its commits: the pattern of its dates.
 */
final class LogPanelConfig {
  @NotNull private final String datePattern;

  LogPanelConfig(@NotNull String datePattern) {
    this.datePattern = datePattern;
  }

  @NotNull
  String formatDate(@NotNull Date date) {
    return new SimpleDateFormat(datePattern, Locale.ENGLISH).format(date);
  }
}
