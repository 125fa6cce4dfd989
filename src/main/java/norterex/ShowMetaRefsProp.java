/*
 * Declares a boolean setting, off by default, that decides whether the Log shows meta refs.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class ShowMetaRefsProp extends @QPropDescB(
  key = "log.showMetaRefs",
  def = false,
  desc = "Usually you don't want to see meta refs \\(.git\\/refs\\/meta\\) in the Log as they are only internally used by Git tools, like NorteRex. Set to `true` to display them anyway."
) BooleanProperty
{
}
