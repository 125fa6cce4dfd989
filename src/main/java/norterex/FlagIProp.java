/*
 * Declares a boolean setting whose key, default of true and description come from the annotation
 * on its base type.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FlagIProp extends @QPropDescB(
   key = "standard.actions.advanced.flagI",
   def = true,
   desc = "Set this option to `true` to activate flag I in the advanced mode."
) BooleanProperty {
}
