/*
 * Declares the boolean property standard.actions.advanced.flagB, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagBProp extends @QPropDescB(
   key = "standard.actions.advanced.flagB",
   def = true,
   desc = "Set this option to `true` to activate flag B in the advanced mode."
) BooleanProperty {
}
