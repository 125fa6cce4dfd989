package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Determines the {@link TextFileSupport} for a {@link RepoContext}.
 */
public interface TextFileSupportProvider {

  @NotNull
  TextFileSupport createTextFileSupport(@NotNull RepoContext repository, boolean useTextconv);
}
