/*
 * Anything that stands for one commit and can give its object id.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface CommitNode {

  @NotNull
  ObjectKey getCommitId();
}
