/*
 * Page size, 1 to 100 with default 100, used for both the top and the affiliated repository
 * connections of the user repository query.
 */
package norterex;

import com.syntevo.q.core.prop.IntegerProp;
import com.syntevo.q.core.prop.QPropDescI;

class RepositoryPageSizeProp extends @QPropDescI(
	key = "github.userQuery.repositoryPageSize",
	min = 1,
	max = 100,
	def = 100,
	needsRestart = false,
	experimental = true,
	desc = "Specifies the page size for the main query of the user's repositories."
) IntegerProp {
}
