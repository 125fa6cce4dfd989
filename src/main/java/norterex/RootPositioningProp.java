package norterex;

import com.syntevo.q.core.prop.QPropDescS;
import com.syntevo.q.core.prop.StringProperty;

/**
 * Declares an experimental string setting that is limited to the four RootPositioning names and
 * defaults to byTimeAndMerge; readRootPositioning turns it into a RootPositioning.
 */
class RootPositioningProp extends @QPropDescS(
  key = "log.graph.layout.sorting.rootPositioning",
  options = "beforeFirstMerge,downmost,byTime,byTimeAndMerge",
  def = "byTimeAndMerge",
  needsRestart = false,
  alternates = "log.graph.sorting.rootPositioning",
  desc = "Specifies the initial positioning of Graph roots in relation to each other.",
  experimental = true
) StringProperty {
}
