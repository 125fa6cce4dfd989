package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The local ref of a fetched pull request: {@code refs/pull-requests/<number>}, the pull request's merge commit.
 */
public record PullRequestRef(long number) {

  static final String NAMESPACE = "refs/pull-requests/";

  /**
   * @return the pull request whose local ref it is, null for another ref
   */
  @Nullable
  static PullRequestRef of(@NotNull Ref2 ref) {
    final String name = ref.getFullName();
    return name.startsWith(NAMESPACE) && name.substring(NAMESPACE.length()).matches("[0-9]{1,18}")
           ? new PullRequestRef(Long.parseLong(name.substring(NAMESPACE.length()))) : null;
  }

  public long getNumber() {
    return number;
  }

  @NotNull
  public PullRequestId getId() {
    return new PullRequestId(number);
  }
}
