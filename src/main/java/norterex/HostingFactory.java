package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How a hosting service names the refs of its pull requests in the repositories it serves.
 */
public interface HostingFactory {
  /**
   * @return the ref that holds the merge of the pull request's head into its base
   */
  @NotNull
  Ref2 getMergeRef(long number);
}
