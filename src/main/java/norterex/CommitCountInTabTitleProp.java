/*
 * Declares a boolean setting, false by default and applied without restart, that decides whether
 * the Log's Commit tab title shows the loaded commit count.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class CommitCountInTabTitleProp extends @QPropDescB(
        key = "log.graph.draw.commitCountInTabTitle",
        def = false,
        needsRestart = false,
        alternates = "log.commits.showCommitCountInTabTitle",
        desc = "To see the loaded commit count in the Log's Commit tab title, set this property to `true`."
) BooleanProperty
{

}
