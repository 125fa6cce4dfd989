/*
 * Debug switch, true by default and applied without restart. Setting it to false lets
 * queryUserRepositories leave out the organizations connection and so every organization
 * repository.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class IncludeOrganizationsProp extends @QPropDescB(
	key = "github.userQuery.includeOrganizations",
	def = true,
	needsRestart = false,
	experimental = true,
	desc = "*For debugging only!* Set to `false` to drop `organizations` from the GitHub query, " +
		"which is e.g. used for the Clone wizard."
) BooleanProperty {
}
