/*
 * Declares a string setting, read from one key with two alternate keys, that gives the Log's order
 * of the Git-Flow branch categories as a comma-separated list.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescS;
import com.syntevo.q.core.prop.StringProperty;

/**
 * The default names all six categories once each, as the description requires of any value.
 */
class BranchOrderProp extends @QPropDescS(
        key = "log.graph.layout.branchOrder",
        def = "develop,feature,release,master,hotfix,support",
        alternates = "log.branchPriorities,log.branchOrder",
        desc = "Use this option to change the order of the Git-Flow branch categories in the Log. " +
                "The order is specified using a comma-separated list of following branch categories where every category must occur exactly once in the list:\n" +
                "\n" +
                "`develop,feature,release,master,hotfix,support`"
) StringProperty
{

}
