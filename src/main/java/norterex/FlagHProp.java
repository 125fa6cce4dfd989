/*
 * Declares the boolean property standard.actions.advanced.flagH, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagHProp extends @QPropDescB(
   key = "standard.actions.advanced.flagH",
   def = true,
   desc = "Set this option to `true` to activate flag H in the advanced mode."
) BooleanProperty {
}
