/*
 * Declares a boolean setting for auto-fetching pull requests, on by default and marked
 * experimental.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class AutoFetchProperty
  extends @QPropDescB(key = "standard.pullRequests.autoFetch", def = true,
  experimental = true,
  desc = "Set to `true` to auto-fetch pull requests.") BooleanProperty {

}
