/*
 * Boolean setting status.scanUntrackedDirectories, default true and applied without restart; false
 * stops scanning into untracked directories.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class ScanUntrackedDirectoriesProperty extends @QPropDescB(
    key = "status.scanUntrackedDirectories",
    def = true,
    needsRestart = false,
    desc = "Set to 'false' to not scan into untracked directories.") BooleanProperty {

}
