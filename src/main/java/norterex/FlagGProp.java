/*
 * Declares the boolean property standard.actions.advanced.flagG, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagGProp extends @QPropDescB(
   key = "standard.actions.advanced.flagG",
   def = true,
   desc = "Set this option to `true` to activate flag G in the advanced mode."
) BooleanProperty {
}
