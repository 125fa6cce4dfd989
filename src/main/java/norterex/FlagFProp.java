/*
 * Declares the boolean property standard.actions.advanced.flagF, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagFProp extends @QPropDescB(
   key = "standard.actions.advanced.flagF",
   def = true,
   desc = "Set this option to `true` to activate flag F in the advanced mode."
) BooleanProperty {
}
