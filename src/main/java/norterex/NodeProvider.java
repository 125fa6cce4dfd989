package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Selects refs, commits and files in the active view.
 */
public interface NodeProvider {
  void selectRef(@NotNull Ref2 ref);

  void selectCommit(@NotNull ObjectKey commit);

  void selectFile(@NotNull FilePathSpec file);
}
