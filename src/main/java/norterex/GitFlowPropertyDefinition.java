/*
 * Declares the boolean setting gitflow.strictConfig, false by default and applied without a
 * restart, through the annotation on its BooleanProperty supertype.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class GitFlowPropertyDefinition extends @QPropDescB(
        key = "gitflow.strictConfig",
        def = false,
        needsRestart = false,
        desc = "Set to `true` to treat Git-Flow as configured only if all of its branches and prefixes are set in the repository config."
) BooleanProperty {
}
