package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository whose index is loaded for a status scan.
 */
public interface IndexSource {

  @Nullable
  IndexSnapshot loadIndex() throws RepoException;

  @NotNull
  Path getGitDir();

  @NotNull
  Path getWorkTree();
}
