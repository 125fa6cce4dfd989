/*
 * Declares a boolean setting, off by default and effective without a restart, that makes a failed
 * submodule checkout abort the whole update.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class SubmoduleRecurseProperty extends @QPropDescB(
   key = "submoduleUpdate.failOnCheckoutError",
   def = false,
   needsRestart = false,
   desc = "By default, NorteRex reports a failed checkout of a submodule's registered commit and continues with the other submodules. Set this value to `true` to abort the submodule update instead."
) BooleanProperty {
}
