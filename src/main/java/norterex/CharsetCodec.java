/*
 * Creates readers and writers for one charset that apply the same CodingErrorAction to bad input.
 * Only the writer goes through the line-separator wrapper, so the reader passes line breaks
 * through as decoded.
 */
package norterex;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import org.jetbrains.annotations.NotNull;

/**
 * Decodes and encodes text in one charset; the writer writes line breaks with the given separator.
 */
final class CharsetCodec implements TextCodec {

  private final Charset charset;
  private final LineSeparatorWriter lineSeparatorWriter;
  private final CodingErrorAction errorAction;

  CharsetCodec(@NotNull Charset charset, @NotNull LineSeparatorWriter lineSeparatorWriter,
               @NotNull CodingErrorAction errorAction) {
    this.charset = charset;
    this.lineSeparatorWriter = lineSeparatorWriter;
    this.errorAction = errorAction;
  }

  @Override
  @NotNull
  public Reader createReader(@NotNull InputStream in) {
    // The action covers both malformed and unmappable input; for example, REPORT makes reading
    // fail on such bytes, while REPLACE puts in the replacement character.
    return new InputStreamReader(in, charset.newDecoder().onMalformedInput(errorAction).onUnmappableCharacter(errorAction));
  }

  @Override
  @NotNull
  public Writer createWriter(@NotNull OutputStream out) {
    return lineSeparatorWriter.wrap(StreamUtil.createWriter(charset, errorAction, out));
  }

  @Override
  public LineSeparatorWriter supplyLineSeparatorWriter() {
    return lineSeparatorWriter;
  }
}
