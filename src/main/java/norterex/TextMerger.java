package norterex;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Performs a three-way merge on text files.
 */
public interface TextMerger extends TextFileSupportProvider {

  /**
   * Merges the given file versions.
   *
   * @param repository    the repository context.
   * @param path          the path of the file.
   * @param commonPath    the base file.
   * @param ourPath       the local file.
   * @param theirPath     the remote file.
   * @param commonSupport the {@link TextFileSupport} to be used for reading and writing the base
   *                      file contents.
   * @param ourSupport    the {@link TextFileSupport} to be used for reading and writing the local
   *                      file contents.
   * @param theirSupport  the {@link TextFileSupport} to be used for reading and writing the remote
   *                      file contents.
   * @param settings      optional {@link MergeSettings}.
   * @param options       the merge options.
   * @return the {@link MergeResult} or {@code null}.
   * @throws RepoException if an error occurs in Git.
   */
  @Nullable
  default MergeResult merge(
      @NotNull RepoContext repository,
      @NotNull String path,
      @NotNull Path commonPath,
      @NotNull Path ourPath,
      @NotNull Path theirPath,
      @NotNull TextFileSupport commonSupport,
      @NotNull TextFileSupport ourSupport,
      @NotNull TextFileSupport theirSupport,
      @Nullable MergeSettings settings,
      @NotNull MergeOptions options)
      throws RepoException {
    try {
      return MergeResult.merge(readLines(commonPath, commonSupport), readLines(ourPath, ourSupport), readLines(theirPath, theirSupport),
          settings != null ? settings : new MergeSettings(ourPath.getFileName().toString(), theirPath.getFileName().toString()),
          options, CancellationCheck.NONE);
    } catch (IOException e) {
      throw new RepoException("Failed to read the versions of " + path + " in " + repository, e);
    } catch (OperationCancelledException e) {
      throw new CancelException(e);
    }
  }

  @Override
  @NotNull
  default TextFileSupport createTextFileSupport(@NotNull RepoContext repository, boolean useTextconv) {
    return TextFileSupport.create(repository, useTextconv, ConfigScope2.DEFAULT);
  }

  @NotNull
  private static List<String> readLines(@NotNull Path file, @NotNull TextFileSupport support) throws IOException {
    final StringWriter text = new StringWriter();
    try (Reader reader = support.createReader(Files.newInputStream(file))) {
      reader.transferTo(text);
    }
    return LineDiff.splitLines(text.toString());
  }
}
