/*
 * Declares the boolean property standard.actions.advanced.flagP, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagPProp extends @QPropDescB(
   key = "standard.actions.advanced.flagP",
   def = true,
   desc = "Set this option to `true` to activate flag P in the advanced mode."
) BooleanProperty {
}
