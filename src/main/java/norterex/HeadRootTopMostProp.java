/*
 * Declares an experimental boolean setting, true by default, that lets sortCommits make the HEAD
 * commit the head root, emitted first, in place of the lowest-indexed root.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class HeadRootTopMostProp extends @QPropDescB(
  key = "log.graph.layout.sorting.headRootTopMost",
  def = true,
  needsRestart = false,
  alternates = "log.graph.sorting.headRootTopMost",
  desc = "By default, HEAD will be sorted top in the Graph (provided that it's actually a root commit and not part of another branch's history). Set to `false` to disable special handling of HEAD.",
  experimental = true
) BooleanProperty {
}
