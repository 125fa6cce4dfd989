/*
 * Declares an experimental boolean setting, default true and applied without restart, that
 * RefDirectory reads to decide whether walking the refs directories follows symbolic links.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class FollowSymlinksProp extends @QPropDescB(
        key = "core.refs.followSymlinks",
        def = true,
        needsRestart = false,
        experimental = true,
        desc = "Set to `false` to not follow symlinks in `.git/refs`. Usually you want to follow symlinks, but for certain (network-based) file systems this may be helpful to workaround problems."
) BooleanProperty {
    FollowSymlinksProp() {
    }
}
