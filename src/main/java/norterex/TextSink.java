/*
 * Encodes a supplied text, with the line separators a LineSeparatorWriter applies, in the charset
 * taken from the support's content. It then stores the bytes as the file in the work tree, or as a
 * new object that the index entry points to. The text is read from its supplier only when write
 * runs.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Writes an edited text in the repository's encoding to a file of the work tree, or to its entry in the index.
 */
final class TextSink implements ContentSink {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.merge.sink");

  private final Repository repository;
  private final Supplier<String> text;
  private final boolean index;
  private final Charset charset;

  TextSink(@NotNull Repository repository, @NotNull Supplier<String> text, @NotNull TextFileSupport support, boolean index) {
    this.repository = repository;
    this.text = text;
    this.index = index;
    // Fixed at construction, so every write uses the encoding that getInfo reports.
    this.charset = StreamUtil.getCharset(support.getContent(), LOG);
  }

  @NotNull
  @Override
  public SinkInfo getInfo() {
    return new SinkInfo(index ? "Index" : "Working Tree", charset.name());
  }

  @Override
  public void write(@NotNull ContentPath path, @NotNull LineSeparatorWriter writer) throws IOException {
    // The whole text is encoded in memory first, and closing the wrapped writer flushes it before
    // the bytes are used.
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (Writer out = writer.wrap(new OutputStreamWriter(bytes, charset))) {
      out.write(text.get());
    }
    final FilePathSpec file = path.getPath();
    if (!index) {
      Files.write(FilePathSpec.resolve(repository.getPath(), file), bytes.toByteArray());
      return;
    }
    try {
      final Repository3 objects = repository.getRepository();
      final ObjectKey id = objects.hashObject(bytes.toByteArray());
      // An existing index entry keeps its mode, such as an executable flag. A path not in the
      // index gets a regular-file mode, and mode == null is passed on as the command's flag.
      final FileMode2 mode = new TreeLookup(objects).getFileMode(file, TreeRef.INDEX);
      new UpdateIndexCommand(() -> GitDirectory.of(repository.getPath()), repository.getRunner())
        .runCacheInfo(file, mode != null ? mode : FileMode2.REGULAR_FILE, id, mode == null, OutputHandler.DEFAULT);
    }
    catch (RepoException e) {
      // Repository errors are wrapped so that callers only handle IOException.
      throw new IOException(e);
    }
  }
}
