/*
 * Callback receiving an index entry and its possibly null parent.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NodeVisitor {
  void process(@NotNull IndexEntry node, @Nullable IndexEntry parent);
}
