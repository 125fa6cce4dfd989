package norterex;

import java.nio.file.Path;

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
  MergeResult merge(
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
      throws RepoException;
}
