package norterex;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lines and line separators of a content read as text.
 */
public final class DecodedText {

  private final LineSeparators lineSeparators;
  private final List<String> lines;
  private final boolean mixed;

  DecodedText(@NotNull LineSeparators lineSeparators, @NotNull List<String> lines, boolean mixed) {
    this.lineSeparators = lineSeparators;
    this.lines = lines;
    this.mixed = mixed;
  }

  /**
   * @param withoutBreak what the line separators of a text without line break are, {@link LineSeparators#NONE} if null
   * @param mixed        what the line separators of a text with LF and CRLF breaks are, those of its first break if null
   * @throws ProcessException if the watchdog stops the reading
   */
  @NotNull
  public static DecodedText decode(@NotNull StreamSource source, @NotNull StreamReaderFactory readers,
                                   @Nullable LineSeparators withoutBreak, @Nullable LineSeparators mixed,
                                   @NotNull LineListener watchdog) throws IOException, ProcessException {
    final String text = (String)source.read(stream -> {
      final StringBuilder builder = new StringBuilder();
      final char[] buffer = new char[8192];
      try (Reader reader = readers.create(stream)) {
        for (int count = reader.read(buffer); count >= 0; count = reader.read(buffer)) {
          if (watchdog.isStopped()) {
            return null;
          }
          builder.append(buffer, 0, count);
        }
      }
      return builder.toString();
    });
    if (text == null) {
      throw new ProcessException("Reading stopped");
    }

    final List<String> lines = LineDiff.splitLines(text);
    final int lf = text.indexOf('\n');
    if (lf < 0) {
      return new DecodedText(withoutBreak != null ? withoutBreak : LineSeparators.NONE, lines, false);
    }
    final LineSeparators first = lf > 0 && text.charAt(lf - 1) == '\r' ? LineSeparators.CRLF : LineSeparators.LF;
    final boolean hasCrlf = text.contains("\r\n");
    final boolean hasLf = text.replace("\r\n", "").indexOf('\n') >= 0;
    return new DecodedText(hasCrlf && hasLf && mixed != null ? mixed : first, lines, hasCrlf && hasLf);
  }

  /**
   * @return the lines with their line separators
   */
  @NotNull
  public List<String> getLines() {
    return lines;
  }

  public boolean hasMixedSeparators() {
    return mixed;
  }

  @NotNull
  public LineSeparators getLineSeparators() {
    return lineSeparators;
  }
}
