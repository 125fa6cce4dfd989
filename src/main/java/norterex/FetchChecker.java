package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Remembers the refs when an operation starts, to tell whether a branch received new commits since.
 */
public final class FetchChecker {

  private final ObjectIndex before;

  public FetchChecker(@NotNull ObjectIndex before) {
    this.before = before;
  }

  public boolean hasNewCommits(@NotNull Ref2 branch, @NotNull Repository project) {
    return !Objects.equals(before.objectFor(branch), project.getBranchId(branch));
  }
}
