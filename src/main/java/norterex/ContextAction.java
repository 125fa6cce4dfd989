/*
 * A single-method callback that does its work given a ProcessContext.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ContextAction {

  void perform(@NotNull ProcessContext context);
}
