package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The repository of a view and the file selected in it, with that file's status.
 */
public interface RepositoryStatus {

  @Nullable
  RepositoryOpenState getInfo();

  /**
   * @return whether the selected file has one of the {@link FileStatus}es
   */
  boolean hasStatusIn(@NotNull Set statuses);

  @Nullable
  WorkspaceFile getFile();
}
