/*
 * Declares standard.actions.advanced.merge, default true; StandardSettings reads it with the
 * advanced-actions property as condition.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class AdvancedMergeProp extends @QPropDescB(
   key = "standard.actions.advanced.merge",
   def = true,
   desc = "Set this option to `true` to activate 'Merge' in the advanced mode."
) BooleanProperty {
}
