/*
 * Immutable pair of a GitLab project's name and its path with namespace, set once by the
 * package-private constructor and only read afterwards.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class GitLabProject {

  @NotNull
  private final String name;
  @NotNull
  private final String pathWithNamespace;

  GitLabProject(@NotNull String name, @NotNull String pathWithNamespace) {
    this.name = name;
    this.pathWithNamespace = pathWithNamespace;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public String getPathWithNamespace() {
    return pathWithNamespace;
  }
}
