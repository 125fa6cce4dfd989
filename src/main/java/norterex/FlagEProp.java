/*
 * Declares the boolean property standard.actions.advanced.flagE, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagEProp extends @QPropDescB(
   key = "standard.actions.advanced.flagE",
   def = true,
   desc = "Set this option to `true` to activate flag E in the advanced mode."
) BooleanProperty {
}
