package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a model refresh read beside the graph and keeps with the model: the layout and build information it was made
 * with and the entries of My History.
 */
record ExtraInfo(@NotNull GraphLayout layout, @NotNull GraphBuildInfo buildInfo, @NotNull RepositoryData repositoryData) {
  @NotNull
  static ExtraInfo create(@NotNull GraphLayout layout, @NotNull GraphBuildInfo buildInfo, @NotNull RepositoryData repositoryData, @NotNull Repository3 repository) {
    return new ExtraInfo(layout, buildInfo, repositoryData);
  }
}
