/*
 * Declares the boolean property standard.actions.advanced.flagC, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagCProp extends @QPropDescB(
   key = "standard.actions.advanced.flagC",
   def = true,
   desc = "Set this option to `true` to activate flag C in the advanced mode."
) BooleanProperty {
}
