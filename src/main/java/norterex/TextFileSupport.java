/*
 * Builds TextCodec instances for a repository file from its git configuration and attributes, and
 * answers related per-file questions such as the textconv command and the LFS status. The static
 * factories read the configured encoding name and the line separators, then wrap a CharsetCodec in
 * a TextFileSupport that delegates reading and writing to it. Line separators are chosen from the
 * eol and text attributes, the configured line ending and the autocrlf setting. Config or
 * attribute lookups that fail with RepoException are treated as absent, so these methods fall back
 * to defaults or null instead of failing.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Specifies how a path should be read and written and determines features for text file content.
 */
public final class TextFileSupport implements TextCodec {

  private final static Logger logger = LoggerFactory.getLogger("norterex.text.support");
  /**
   * Used whenever the repository config cannot be opened or holds no encoding value.
   */
  private final static String defaultContent = Config.DEFAULT_ENCODING;

  private final TextCodec delegate;
  /**
   * Encoding name the codec's charset was built from, kept so callers can read it back through
   * getContent.
   */
  private final String content;
  /**
   * Optional override set after construction; while null, the delegate's separator writer is used.
   */
  @Nullable
  private LineSeparatorWriter lineSeparatorWriter;

  @NotNull
  public static String readContent(@NotNull RepoContext repository, @NotNull ConfigScope2 scope) {
    // A RepoException while opening the config is swallowed, leaving this null so the default
    // encoding is returned.
    RepositoryConfig repositoryConfig = null;
    try {
      repositoryConfig = RepositoryConfig.open(repository.getGitDirectory().getPath(), scope);
    } catch (RepoException e) {
      // Ignore
    }
    if (repositoryConfig == null) {
      return defaultContent;
    }

    String value = repositoryConfig.getEffectiveValue(ConfigKey.ENCODING);
    // A missing encoding key also falls back to the default.
    return value != null ? value : defaultContent;
  }

  public static TextFileSupport create(
      @NotNull RepoContext repository,
      boolean useTextconv,
      @NotNull ConfigScope2 scope) {
    LineSeparators lineSeparators = null;
    // An IOException while detecting separators is only logged; the resulting null makes
    // createSupport use LineSeparators.DEFAULT.
    try {
      lineSeparators = determineLineSeparators(repository, useTextconv, scope);
    } catch (IOException e) {
      logger.error(e.getMessage());
    }
    return createSupport(repository, lineSeparators, scope);
  }

  public static TextFileSupport createSupport(
      @NotNull RepoContext repository,
      @Nullable LineSeparators lineSeparators,
      @NotNull ConfigScope2 scope) {
    // A null argument, for example from a file whose text attribute is false, is replaced by
    // DEFAULT so the codec always gets a separator writer.
    if (lineSeparators == null) {
      lineSeparators = LineSeparators.DEFAULT;
    }
    String content = readContent(repository, scope);
    // The encoding name is resolved to a Charset; the codec writes lines with the chosen separator
    // and is given REPORT as its coding-error action rather than replacement.
    Charset charset = StreamUtil.getCharset(content, logger);
    CharsetCodec textCodec = new CharsetCodec(
        charset,
        LineSeparatorWriter.forSeparator(lineSeparators.getSeparator()),
        CodingErrorAction.REPORT);
    return new TextFileSupport(content, textCodec);
  }

  @Nullable
  public static LineSeparators determineLineSeparators(
      RepoContext repository, boolean useTextconv, @NotNull ConfigScope2 config)
      throws IOException {
    // Uses the repository's own file as the content source for any content-based detection.
    return determineLineSeparators(repository, StreamSource.of(RepoContext.getFile(repository)), useTextconv, config);
  }

  @Nullable
  public static LineSeparators determineLineSeparators(
      @NotNull RepoContext repository,
      @NotNull StreamSource source,
      boolean useTextconv,
      @NotNull ConfigScope2 scope) throws IOException {
    logger.debug("determine line separators for " + repository + " (content=" + source + ")");
    RepositoryConfig config = null;
    try {
      // Config may stay null after a RepoException; the ignore-case flag is then false and the
      // config-based rules below are skipped.
      config = RepositoryConfig.open(repository.getGitDirectory().getPath(), scope);
    } catch (RepoException e) {
      // Ignore
    }

    GitAttributes2 attributes = null;
    // Attributes are loaded only when useTextconv is true; otherwise only config settings decide
    // the result.
    if (useTextconv) {
      try {
        attributes = GitAttributes2.forPath(
            repository.getGitDirectory().getPath(),
            repository.getFilePath(),
            config != null && config.isIgnoreCase());
      } catch (RepoException e) {
        // A failed attribute lookup is logged and treated as having no attributes.
        logger.warn(e.getMessage());
      }
    }
    return lineSeparatorsFor(repository.getFilePath(), source, attributes, config);
  }

  /**
   * Returns the {@link LineSeparators} of the given blob.
   * <p>
   * Does not apply the {@code textconv} config option.
   */
  @Nullable
  public static LineSeparators lineSeparatorsFor(
      @NotNull FilePathSpec path,
      @NotNull StreamSource source,
      @Nullable GitAttributes2 attributes,
      @Nullable RepositoryConfig config) throws IOException {
    logger.debug("determine line separators for " + source + " (path=" + path + ")");

    LineSeparators lineSeparators = null;
    // Example: eol=crlf returns CRLF at once, ignoring the text attribute, the configured line
    // ending and autocrlf.
    if (attributes != null) {
      String eol = attributes.getValue(path);
      logger.debug(" ... eol = " + eol);
      if ("lf".equals(eol)) {
        return LineSeparators.LF;
      }
      if ("crlf".equals(eol)) {
        return LineSeparators.CRLF;
      }

      Tristate text = (Tristate) attributes.getAttributes(path).first;
      logger.debug(" ... text = " + text);
      // A null text attribute leaves lineSeparators null; FALSE marks the file as not text, so
      // null is returned without consulting autocrlf.
      if (text != null) {
        if (text == Tristate.FALSE) {
          return null;
        }

        // For a set text attribute the configured line ending picks LF or CRLF; any other value,
        // or no config, gives DEFAULT.
        if (config != null) {
          String configLineSeparators = config.getLineEnding();
          if ("lf".equals(configLineSeparators)) {
            lineSeparators = LineSeparators.LF;
          } else if ("crlf".equals(configLineSeparators)) {
            lineSeparators = LineSeparators.CRLF;
          } else {
            lineSeparators = LineSeparators.DEFAULT;
          }
        } else {
          lineSeparators = LineSeparators.DEFAULT;
        }
      }
      logger.debug(" ... attributes lineSeparators = " + lineSeparators);
    }

    // Without config autocrlf cannot be checked, so the attribute-derived result, possibly null,
    // is final.
    if (config == null) {
      logger.debug(" ... config = null");
      return lineSeparators;
    }

    AutoCrlf autoCrlf = config.getAutoCrlf();
    logger.debug(" ... autoCrlf = " + autoCrlf);
    // autocrlf=true forces CRLF even over a separator chosen from the text attribute.
    if (autoCrlf == AutoCrlf.TRUE) {
      return LineSeparators.CRLF;
    } else if (autoCrlf == AutoCrlf.INPUT) {
      DecodedText result;
      try {
        result = DecodedText.decode(
            source,
            stream -> new InputStreamReader(stream, StandardCharsets.UTF_8),
            null,
            null,
            LineListener.NONE);
      } catch (NoSuchFileException e) {
        // A file that does not exist yields null instead of an error.
        return null;
      } catch (ProcessException e) {
        // Process failures during decoding are rethrown wrapped in IllegalTimestampException.
        throw new IllegalTimestampException(e);
      }
      LineSeparators inputLineSeparators = result.getLineSeparators();
      logger.debug(" ... input = " + inputLineSeparators);
      return inputLineSeparators;
    }

    // Any other autocrlf value leaves the attribute-derived result unchanged.
    logger.debug(" ... final lineSeparators = " + lineSeparators);
    return lineSeparators;
  }

  /**
   * Returns the textconv command configured for the repository's file, or {@code null} if no
   * textconv driver was specified.
   */
  @Nullable
  public static String textconvContent(@NotNull RepoContext repository, @NotNull ConfigScope2 scope)
      throws IOException {
    RepositoryConfig config = null;
    try {
      config = RepositoryConfig.open(repository.getGitDirectory().getPath(), scope);
    } catch (RepoException e) {
      // Ignore
    }

    GitAttributes2 attributes = null;
    // Unlike determineLineSeparators, attributes are always loaded here, with no textconv flag
    // gating them.
    try {
      attributes = GitAttributes2.forPath(
          repository.getGitDirectory().getPath(),
          repository.getFilePath(),
          config != null && config.isIgnoreCase());
    } catch (RepoException e) {
      logger.warn(e.getMessage());
    }
    return runTextconv(repository.getFilePath(), attributes, config);
  }

  /**
   * Returns the {@code LfsStatus} for the current repository's file with the given path, or
   * {@code null} if this file is not configured to be an LFS object file.
   *
   * @param path             the path of the file in the current repository.
   * @param operationContext the {@link OperationContext} of the repository.
   * @return the LFS status.
   */
  @Nullable
  public static LfsStatus lfsStatus(
      @NotNull FilePathSpec path,
      @NotNull OperationContext operationContext) throws IOException {
    Path repositoryPath = operationContext.getRepositoryPath();
    RepositoryConfig config = null;
    try {
      config = RepositoryConfig.open(repositoryPath, operationContext.getConfigScope());
    } catch (RepoException e) {
      // Ignore.
    }
    GitAttributes2 attributes = null;
    try {
      attributes = GitAttributes2.forPath(
          repositoryPath,
          path,
          config != null && config.isIgnoreCase());
    } catch (RepoException e) {
      logger.warn(e.getMessage());
    }
    // No attributes, or no LFS kind for the path, means the file is not treated as LFS.
    if (attributes == null) {
      return null;
    }
    LfsStatus lfs = attributes.getKind(path);
    if (lfs == null) {
      return null;
    }

    // Look up the blob in the conflict stages, one after the other.
    ObjectRef blobSha = TreeLookup.findEntry(path, ConflictStage.BASE, operationContext);
    if (blobSha == null) {
      blobSha = TreeLookup.findEntry(path, ConflictStage.OURS, operationContext);
    }
    if (blobSha == null) {
      blobSha = TreeLookup.findEntry(path, ConflictStage.THEIRS, operationContext);
    }
    if (blobSha == null) {
      blobSha = TreeLookup.findEntry(path, ConflictStage.MERGED, operationContext);
    }
    // Example: a path marked as LFS whose blob is missing from every stage, or whose blob is not
    // an LFS pointer, reports expected instead of the attribute's kind.
    if (blobSha == null) {
      return LfsStatus.expected;
    }
    if (!StatusScanner2.isLfsPointer(blobSha.getId(), operationContext.getRepositoryAccess())) {
      return LfsStatus.expected;
    }

    // Only a path with an LFS attribute whose found blob is a pointer gets the attribute's own
    // status.
    return lfs;
  }

  /**
   * @param delegate            the {@link TextCodec} to delegate to.
   */
  private TextFileSupport(@NotNull String content, @NotNull TextCodec delegate) {
    this.content = content;
    this.delegate = delegate;
  }

  @Override
  @NotNull
  public Reader createReader(@NotNull InputStream in) throws IOException {
    return delegate.createReader(in);
  }

  @Override
  @NotNull
  public Writer createWriter(@NotNull OutputStream out) throws IOException {
    return delegate.createWriter(out);
  }

  @Override
  public LineSeparatorWriter supplyLineSeparatorWriter() {
    // An override set through setLineSeparatorWriter wins; setting it back to null restores the
    // delegate's writer.
    return lineSeparatorWriter != null ? lineSeparatorWriter : delegate.supplyLineSeparatorWriter();
  }

  @NotNull
  public String getContent() {
    return content;
  }

  /**
   * Changes only the separator writer supplied to callers; createReader and createWriter still use
   * the delegate as built.
   */
  public void setLineSeparatorWriter(@Nullable LineSeparatorWriter lineSeparatorWriter) {
    this.lineSeparatorWriter = lineSeparatorWriter;
  }

  @Nullable
  private static String runTextconv(
      @NotNull FilePathSpec path,
      @Nullable GitAttributes2 attributes,
      @Nullable RepositoryConfig config) throws IOException {
    if (attributes == null) {
      return null;
    }
    // The attribute value names a diff driver, whose command is read from the
    // diff.<driver>.textconv config key.
    String driver = attributes.getSingleValue(path);
    if (driver == null) {
      return null;
    }
    // Without config the driver's command cannot be looked up, so null is returned.
    if (config == null) {
      return null;
    }
    return config.getEffectiveConfig().getString("diff", driver, "textconv");
  }
}
