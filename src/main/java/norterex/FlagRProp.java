/*
 * Declares the boolean property standard.actions.advanced.flagR, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagRProp extends @QPropDescB(
   key = "standard.actions.advanced.flagR",
   def = true,
   desc = "Set this option to `true` to activate flag R in the advanced mode."
) BooleanProperty {
}
