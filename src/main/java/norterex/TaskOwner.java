/*
 * Lets an object hand out its ProcessContext; nothing else is required.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface TaskOwner {

  @NotNull
  ProcessContext getProcessContext();
}
