package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The line separators of a text: the platform's, LF, CRLF, or none (a text without line break).
 */
public enum LineSeparators {
  DEFAULT(System.lineSeparator()), LF("\n"), CRLF("\r\n"), NONE(null);

  @Nullable
  private final String separator;

  LineSeparators(@Nullable String separator) {
    this.separator = separator;
  }

  @Nullable
  public String getSeparator() {
    return separator;
  }
}
