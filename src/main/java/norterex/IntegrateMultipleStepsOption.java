/*
 * Declares a boolean setting, off by default and applied without restart, that makes Integrate run
 * several operation steps in one run.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescB;

class IntegrateMultipleStepsOption
		extends com.syntevo.q.core.prop.@QPropDescB( key = "standard.feature.integrate.runMultipleStepsAtOnce", def = false, needsRestart = false, desc = "Set this option to `true` to make Integrate run multiple operation steps in one run. This requires less invocations of Integrate but (especially in case of conflicts) the final working tree and log graph may be harder to understand." ) BooleanProperty {
}
