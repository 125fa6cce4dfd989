package norterex;

import java.nio.charset.CodingErrorAction;

import org.jetbrains.annotations.NotNull;

/**
 * How the text of one side of a diff is read, and whether characters that can't be decoded are reported.
 */
final class CodecPair {

  final StreamReaderFactory readers;
  final CodingErrorAction errorAction;

  CodecPair(@NotNull StreamReaderFactory readers, @NotNull StreamWriterFactory writers, @NotNull CodingErrorAction errorAction) {
    this.readers = readers;
    this.errorAction = errorAction;
  }
}
