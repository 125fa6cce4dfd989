/*
 * A string property with no body of its own. Its key, restart flag and help text all come from the
 * annotation on the extended type.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;
import com.syntevo.q.core.prop.StringProperty;

class IgnoredRemotesProp extends @QPropDescS(
        key = "remote.ignoredKeys",
        needsRestart = false,
        desc = "Comma-separated config keys (e.g. `fetch,tagopt`): a remote without url whose keys are all among them is not shown."
) StringProperty {
}
