/*
 * Declares the boolean property standard.actions.advanced.flagO, true by default, through the
 * annotation on BooleanProperty.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagOProp extends @QPropDescB(
   key = "standard.actions.advanced.flagO",
   def = true,
   desc = "Set this option to `true` to activate flag O in the advanced mode."
) BooleanProperty {
}
