/*
 * Declares the boolean property standard.actions.advanced.flagN, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagNProp extends @QPropDescB(
   key = "standard.actions.advanced.flagN",
   def = true,
   desc = "Set this option to `true` to activate flag N in the advanced mode."
) BooleanProperty {
}
