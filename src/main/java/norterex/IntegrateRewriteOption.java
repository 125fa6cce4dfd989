/*
 * Declares the global boolean option behind FeatureIntegrator's rewriteOption; the annotation
 * supplies its key, its true default and its description, and a change needs no restart.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescB;

class IntegrateRewriteOption
		extends com.syntevo.q.core.prop.@QPropDescB( key = "standard.feature.integrate.allowIfCompleteRewriteOfRemoteBranch", def = true, needsRestart = false, desc = "Set this option to `true` to make Integrate offer to rebase onto the main branch, if the local feature branch is not equal to the remote branch but has been detected to be a complete rewrite of the remote branch (i.e. without new commits on the remote branch)." ) BooleanProperty {
}
