/*
 * Declares a boolean setting, off by default and applied without a restart; the annotation carries
 * its key and description.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class MultiTargetProp extends @QPropDescB(
        key = "push.singleTarget",
        def = false,
        needsRestart = false,
        desc = "Set to `true` to push a branch only to the first target its remote's push refspecs give, instead of all of them."
) BooleanProperty {
}
