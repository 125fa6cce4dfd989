package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The line a view shows of a file, if any.
 */
public interface PageProvider {

  @Nullable
  Integer getPage(@NotNull WorkspaceFile file);
}
