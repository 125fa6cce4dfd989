/*
 * Declares standard.actions.advanced.ignore, default true; StandardSettings reads it with the
 * advanced-actions property as condition.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class AdvancedIgnoreProp extends @QPropDescB(
   key = "standard.actions.advanced.ignore",
   def = true,
   desc = "Set this option to `true` to activate 'Ignore' in the advanced mode."
) BooleanProperty {
}
