/*
 * Declares the boolean setting core.partialClone.fetchTrees, off by default and applied without
 * restart, that lets operations on partial clones fetch missing tree objects.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class PartiallyClonedDefault extends @QPropDescB(
  key = "core.partialClone.fetchTrees",
  def = false,
  needsRestart = false,
  desc = "Set to `true` to let operations on partial clones fetch missing tree-objects from the server; by default they require all trees to be present."
) BooleanProperty {
}
