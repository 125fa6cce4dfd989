/*
 * Copies bytes to the wrapped stream but holds back each '\r' until the next byte shows whether it
 * starts a CRLF; a CR followed by LF is dropped, any other CR is passed on. A held CR reaches the
 * stream only with the next byte or on close.
 */
package norterex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Passes a command's output on with its CRLF line breaks written as LF.
 */
final class LineFilterOutput extends FilterOutputStream {

  /**
   * True while a '\r' has been received but not yet written.
   */
  private boolean pendingCr;

  LineFilterOutput(@NotNull OutputStream out) {
    super(out);
  }

  @Override
  public void write(int b) throws IOException {
    // Trace "\r\r\n": the first CR is held, the second writes it and is held itself, and the LF
    // drops the held CR, giving "\r\n".
    if (pendingCr && b != '\n') {
      out.write('\r');
    }
    pendingCr = b == '\r';
    if (!pendingCr) {
      out.write(b);
    }
  }

  @Override
  public void close() throws IOException {
    // A CR at the very end has no following byte to settle it, so it is written as it came.
    if (pendingCr) {
      out.write('\r');
      pendingCr = false;
    }
    super.close();
  }
}
