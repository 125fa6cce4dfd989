/*
 * Declares a boolean property, off by default and effective without restart, that enables Git
 * trace logging.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class TraceLoggingPropertyDesc extends @QPropDescB(
	key = "executable.traceLogging",
	desc = "Set to `true` to enable Git trace logging (GIT_TRACE=1)",
	def = false,
	needsRestart = false
) BooleanProperty {
}
