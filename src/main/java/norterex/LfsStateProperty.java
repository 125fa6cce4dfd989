/*
 * Boolean setting under key status.lfs with one alternate key, default true and applied without
 * restart, described as switching LFS state evaluation and display.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class LfsStateProperty extends @QPropDescB(
    key = "status.lfs",
    def = true,
    needsRestart = false,
    alternates = "status.evaluateLfsState",
    desc = "To skip evaluation and display of the Git-LFS state, set this property to `false`. This may (slightly) increase refreshing performance, depending on the size of your `.gitattributes` files.") BooleanProperty {

}
