/*
 * Declares standard.actions.advanced.indexEditor, default true; StandardSettings reads it with the
 * advanced-actions property as condition.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class AdvancedIndexEditorProp extends @QPropDescB(
   key = "standard.actions.advanced.indexEditor",
   def = true,
   desc = "Set this option to `true` to activate 'Index Editor' in the advanced mode."
) BooleanProperty {
}
