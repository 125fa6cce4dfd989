/*
 * Wraps a writer so that LF, CRLF and a lone CR each come out as the configured separator; with no
 * separator, wrap returns the writer itself. Every write path goes through the single-char write,
 * which holds a '\r' until the next char decides whether it is part of a CRLF.
 */
package norterex;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes line breaks (LF, CRLF or a lone CR) with one separator; without a separator it writes them as they come.
 */
public final class LineSeparatorWriter {

  /**
   * Null means line breaks pass unchanged.
   */
  @Nullable
  private final String separator;

  private LineSeparatorWriter(@Nullable String separator) {
    this.separator = separator;
  }

  @NotNull
  public static LineSeparatorWriter forSeparator(@Nullable String separator) {
    return new LineSeparatorWriter(separator);
  }

  @NotNull
  public Writer wrap(@NotNull Writer writer) {
    if (separator == null) {
      return writer;
    }
    return new FilterWriter(writer) {
      private boolean pendingCr;

      @Override
      public void write(int c) throws IOException {
        // A held CR followed by anything but LF was a lone CR and becomes one separator. With
        // separator "\n", "a\r\nb\rc" becomes "a\nb\nc".
        if (pendingCr && c != '\n') {
          out.write(separator);
        }
        // The CR itself is never written; it is only remembered.
        pendingCr = c == '\r';
        if (c == '\n') {
          out.write(separator);
        }
        else if (!pendingCr) {
          out.write(c);
        }
      }

      @Override
      public void write(char @NotNull [] chars, int offset, int length) throws IOException {
        // Routed char by char so a held CR stays in step across array, string and single-char
        // writes.
        for (int i = offset; i < offset + length; i++) {
          write(chars[i]);
        }
      }

      @Override
      public void write(@NotNull String text, int offset, int length) throws IOException {
        for (int i = offset; i < offset + length; i++) {
          write(text.charAt(i));
        }
      }

      @Override
      public void flush() throws IOException {
        // A held CR is settled as a separator here, so a flush between a CR and its LF yields two
        // separators.
        if (pendingCr) {
          out.write(separator);
          pendingCr = false;
        }
        super.flush();
      }

      @Override
      public void close() throws IOException {
        // Flushing first writes a held CR before the stream closes.
        flush();
        super.close();
      }
    };
  }
}
