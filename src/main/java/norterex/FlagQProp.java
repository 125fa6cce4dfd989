/*
 * Declares the boolean property standard.actions.advanced.flagQ, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagQProp extends @QPropDescB(
   key = "standard.actions.advanced.flagQ",
   def = true,
   desc = "Set this option to `true` to activate flag Q in the advanced mode."
) BooleanProperty {
}
