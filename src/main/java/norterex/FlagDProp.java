/*
 * Declares the boolean property standard.actions.advanced.flagD, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagDProp extends @QPropDescB(
   key = "standard.actions.advanced.flagD",
   def = true,
   desc = "Set this option to `true` to activate flag D in the advanced mode."
) BooleanProperty {
}
