package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A repository, by its git directory, and the file of it that an operation is about.
 */
public interface RepoContext {

  @NotNull
  GitDirectory getGitDirectory();

  /**
   * @return the file's path in the repository, the root if the context is about no single file
   */
  @NotNull
  default FilePathSpec getFilePath() {
    return FilePathSpec.ROOT;
  }

  /**
   * @return the file in the work tree (in the git directory of a bare repository)
   */
  @NotNull
  static Path getFile(@NotNull RepoContext context) throws IOException {
    try {
      final RepositoryLocation location = RepositoryLocation.create(context.getGitDirectory().getPath(), null, ConfigScope2.DEFAULT);
      return FilePathSpec.resolve(location.getPath(), context.getFilePath());
    }
    catch (LookupException e) {
      throw new IOException(e);
    }
  }
}
