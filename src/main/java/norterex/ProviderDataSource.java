/*
 * Derives repository information from a graph layout; implementations may return null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface ProviderDataSource {
  @Nullable
  RepositoryInfo getData(GraphLayout graph);
}
