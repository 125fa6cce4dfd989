/*
 * Gives the commit selection currently in effect, or null when there is none.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface SelectionContext {

  @Nullable
  CommitSelection getSelection();
}
