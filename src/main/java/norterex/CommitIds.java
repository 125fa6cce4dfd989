package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The form in which the CI providers ask a service for the builds of a branch.
 */
public final class CommitIds {

  private CommitIds() {
  }

  /**
   * @param id a branch, local or remote-tracking
   * @return the branch as the CI services name it: {@code refs/heads/} and its name on the server. The providers key
   * their results by it.
   */
  @NotNull
  public static Ref2 toHash(@NotNull Object id) {
    return Ref2.localOf((Ref2)id);
  }
}
