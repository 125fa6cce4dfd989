package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the two sides of a file, decodes them and compares their lines.
 */
public abstract class AbstractDiffContentBuilder {

  protected static final Logger logger = LoggerFactory.getLogger("norterex.diff.content");

  private final List<ContentPath> paths;
  private final ContentCache cache;

  protected AbstractDiffContentBuilder(@NotNull List<ContentPath> paths, @NotNull ContentCache cache, @NotNull EncoderSet encoders) {
    this.paths = paths;
    this.cache = cache;
  }

  protected abstract DiffComputer createComputer(boolean forPatch, @NotNull DiffOptions diffSettings);

  /**
   * Computes the diff result, compares its lines and keeps the outcome in the cache.
   *
   * @param results null if there is nothing to compare
   * @return whether a diffed content was computed
   */
  protected final boolean runDiff(@Nullable ResultFactory results, @NotNull DiffSettings diffSettings, @Nullable ProgressMonitor indicator,
                                  boolean safe, boolean forPatch, @NotNull LineListener watchdog) throws IOException, ProcessException {
    if (results == null) {
      return false;
    }
    if (indicator != null) {
      indicator.setText("Comparing contents");
    }
    final Object result = results.create(safe);
    if (result == null) {
      return false;
    }
    cache.put(createComputer(forPatch, diffSettings).compute(result, watchdog), paths);
    return true;
  }

  /**
   * Reads and decodes both sides (a missing side is empty) and hands them to the factory.
   *
   * @param rightDefault the line separators of a right side without line break
   * @param leftDefault  the line separators of a left side without line break
   * @param expectedLs   the line separators the repository's version should have, if any
   * @param normalLs     the line separators the work tree's version should have, if any
   * @param leftEolAmbiguous whether the line separators of the left side may differ from the right's by conversion only
   * @param safe         whether contents larger than the settings' safe size are left undecoded
   */
  @Nullable
  protected static Object computeContents(@NotNull DiffContentSettings settings,
                                          @NotNull CodecPair leftReaders, @NotNull CodecPair rightReaders,
                                          @NotNull CodecPair leftWriters, @NotNull CodecPair rightWriters,
                                          @Nullable StreamSource leftContent, @Nullable StreamSource rightContent,
                                          @Nullable LineSeparators rightDefault, @Nullable LineSeparators leftDefault,
                                          @Nullable LineSeparators expectedLs, @Nullable LineSeparators normalLs,
                                          boolean leftEolAmbiguous, boolean rightEolAmbiguous,
                                          @NotNull LineListener watchdog, @NotNull ContentFactory factory,
                                          boolean safe) throws IOException, ProcessException, RepoException {
    final byte[] left = read(leftContent);
    final byte[] right = read(rightContent);
    String notice = null;
    boolean bothTexts = !Repository3.isBinaryPrefix(left, left.length) && !Repository3.isBinaryPrefix(right, right.length);
    if (!bothTexts) {
      notice = "Binary content";
    }
    else if (safe && Math.max(left.length, right.length) > settings.maxSafeSize) {
      bothTexts = false;
      notice = "The content is too large to compare";
    }
    final DecodedText leftText = decode(bothTexts ? left : new byte[0], leftReaders, leftDefault, watchdog);
    final DecodedText rightText = decode(bothTexts ? right : new byte[0], rightReaders, rightDefault, watchdog);
    if (notice == null && (undecodable(leftText, leftReaders) || undecodable(rightText, rightReaders))) {
      notice = "The content contains bytes that can't be decoded";
    }
    final boolean identical = Arrays.equals(left, right)
                              || (leftEolAmbiguous || rightEolAmbiguous) && bothTexts
                                 && withoutSeparators(leftText.getLines()).equals(withoutSeparators(rightText.getLines()));
    final LineSeparators leftLs = leftText.getLineSeparators();
    final LineSeparators rightLs = rightText.getLineSeparators();
    return factory.create(leftText, rightText, identical, bothTexts, encodingOf(leftReaders), leftWriters, rightWriters,
                          LineSeparatorWriter.forSeparator((expectedLs != null ? expectedLs : leftLs).getSeparator()),
                          LineSeparatorWriter.forSeparator((normalLs != null ? normalLs : rightLs).getSeparator()),
                          leftLs, rightLs, normalLs, expectedLs, notice);
  }

  @NotNull
  static List<String> withoutSeparators(@NotNull List<String> lines) {
    return lines.stream().map(line -> line.endsWith("\r\n") ? line.substring(0, line.length() - 2)
                                                            : line.endsWith("\n") ? line.substring(0, line.length() - 1) : line).toList();
  }

  /**
   * @throws RepoException if the repository fails to give the content
   */
  @NotNull
  private static byte[] read(@Nullable StreamSource source) throws IOException, RepoException {
    try {
      final Object bytes = source != null ? source.read(InputStream::readAllBytes) : null;
      return bytes != null ? (byte[])bytes : new byte[0];
    }
    catch (ContentException e) {
      if (e.getCause() instanceof RepoException cause) {
        throw cause;
      }
      throw e;
    }
  }

  @NotNull
  private static DecodedText decode(@NotNull byte[] bytes, @NotNull CodecPair codecs, @Nullable LineSeparators withoutBreak,
                                    @NotNull LineListener watchdog) throws IOException, ProcessException {
    return DecodedText.decode(task -> task.run(new ByteArrayInputStream(bytes)), codecs.readers, withoutBreak, null, watchdog);
  }

  private static boolean undecodable(@NotNull DecodedText text, @NotNull CodecPair codecs) {
    return codecs.errorAction == CodingErrorAction.REPORT && text.getLines().stream().anyMatch(line -> line.indexOf('\uFFFD') >= 0);
  }

  @Nullable
  private static String encodingOf(@NotNull CodecPair codecs) throws IOException {
    try (Reader reader = codecs.readers.create(InputStream.nullInputStream())) {
      return reader instanceof InputStreamReader streamReader ? Charset.forName(streamReader.getEncoding()).name() : null;
    }
  }

  @FunctionalInterface
  protected interface ResultFactory {

    @Nullable
    Object create(boolean safe) throws IOException, ProcessException;
  }

  @FunctionalInterface
  protected interface ContentFactory {

    @NotNull
    Object create(@NotNull DecodedText leftLines, @NotNull DecodedText rightLines, boolean identical, boolean bothTexts,
                  @Nullable String encoding, @NotNull CodecPair leftWriters, @NotNull CodecPair rightWriters,
                  @NotNull LineSeparatorWriter leftSeparatorWriter, @NotNull LineSeparatorWriter rightSeparatorWriter,
                  @NotNull LineSeparators leftLs, @NotNull LineSeparators rightLs, @Nullable LineSeparators normalLs,
                  @Nullable LineSeparators expectedLs, @Nullable String changeNotice);
  }
}
