/*
 * Passed to ActionContext.perform; it supplies its non-null Selection.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ActionTarget {

  @NotNull
  Selection getSelection();
}
