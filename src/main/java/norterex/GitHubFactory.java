package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * GitHub keeps the merge commit of pull request N at {@code refs/pull/N/merge}.
 */
final class GitHubFactory implements HostingFactory {
  static final GitHubFactory INSTANCE = new GitHubFactory();

  private GitHubFactory() {
  }

  @NotNull
  @Override
  public Ref2 getMergeRef(long number) {
    return Ref2.of("refs/pull/" + number + "/merge");
  }
}
