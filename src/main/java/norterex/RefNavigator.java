package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Goes to a ref or a commit the log links to, in the view of the repository.
 */
final class RefNavigator {
  private RefNavigator() {
  }

  static void navigateToRef(@NotNull Ref2 ref, @NotNull Path root, @NotNull NodeProvider nodes, @NotNull com.syntevo.norterex.AppContext appContext,
                            @NotNull ProcessContext processContext) {
    nodes.selectRef(ref);
  }

  static void navigateToCommit(@NotNull ObjectKey commit, @NotNull Path root, @NotNull NodeProvider nodes,
                               @NotNull com.syntevo.norterex.AppContext appContext, @NotNull ProcessContext processContext) {
    nodes.selectCommit(commit);
  }
}
