/*
 * Page size, 1 to 100 with default 100, for the repositories requested inside each organization of
 * the user repository query.
 */
package norterex;

import com.syntevo.q.core.prop.IntegerProp;
import com.syntevo.q.core.prop.QPropDescI;

class OrganizationRepoPageSizeProp extends @QPropDescI(
	key = "github.userQuery.organizationRepoPageSize",
	min = 1,
	max = 100,
	def = 100,
	needsRestart = false,
	experimental = true,
	desc = "Specifies the page size for the sub query of the user's organization's repositories."
) IntegerProp {
}
