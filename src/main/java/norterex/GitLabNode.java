package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A project of a GitLab account with the URL to clone it from.
 */
public final class GitLabNode {

  @NotNull
  private final GitLabProject project;
  @NotNull
  private final RemoteUrl url;

  GitLabNode(@NotNull GitLabProject project, @NotNull RemoteUrl url) {
    this.project = project;
    this.url = url;
  }

  @NotNull
  public GitLabProject getProject() {
    return project;
  }

  @NotNull
  public RemoteUrl getUrl() {
    return url;
  }
}
