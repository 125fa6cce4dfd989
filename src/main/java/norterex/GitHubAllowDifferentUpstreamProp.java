/*
 * Declares an experimental boolean setting, off by default and applied without restart, that
 * allows an upstream with a different name when a pull request is created over the API.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class GitHubAllowDifferentUpstreamProp
		extends @QPropDescB(key = "log.github.createPullRequestAllowDifferentUpstreamName", def = false, needsRestart = false, experimental = true, desc = "Set to `true` to allow the upstream to have a different name when creating a pull request over the API.") BooleanProperty {
}
