/*
 * Callback that receives the ExecutionResult of an edit through edited.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface EditListener {

  void edited(@NotNull ExecutionResult result);
}
