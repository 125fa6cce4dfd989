package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * What the submodules of a work tree are loaded from: the work tree, its settings and its index.
 */
final class IndexLoadRequest {
  @NotNull
  final Path workTree;
  @NotNull
  final ConfigScope2 environment;
  @NotNull
  final Config2 config;
  @NotNull
  final IndexSnapshot index;

  IndexLoadRequest(@NotNull Path workTree, @NotNull ConfigScope2 environment, @NotNull Config2 config, @NotNull IndexSnapshot index) {
    this.workTree = workTree;
    this.environment = environment;
    this.config = config;
    this.index = index;
  }
}
