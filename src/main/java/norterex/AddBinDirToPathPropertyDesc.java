/*
 * Declares a boolean property, default true and effective without restart, for adding the Git
 * binary's bin directory to PATH.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class AddBinDirToPathPropertyDesc extends @QPropDescB(
	key = "executable.addBinDirectoryToPath",
	desc = "Set to `true` to add the Git binary's bin-directory to the PATH;"
			+ " this may be required to run Git-LFS which is not on the PATH.",
	def = true,
	needsRestart = false) BooleanProperty {
}
