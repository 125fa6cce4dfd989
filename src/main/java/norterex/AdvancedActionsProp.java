/*
 * Declares the boolean property standard.actions.advanced, default true, which StandardSettings
 * passes as the condition for most advanced flags.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class AdvancedActionsProp extends @QPropDescB(
   key = "standard.actions.advanced",
   def = true,
   desc = "Set this option to `true` to allow advanced functionality for the Standard window."
) BooleanProperty {
}
