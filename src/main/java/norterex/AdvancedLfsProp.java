/*
 * Declares standard.actions.advanced.lfs, default true; StandardSettings reads it with the
 * advanced-actions property as condition.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class AdvancedLfsProp extends @QPropDescB(
   key = "standard.actions.advanced.lfs",
   def = true,
   desc = "Set this option to `true` to activate 'LFS' in the advanced mode."
) BooleanProperty {
}
