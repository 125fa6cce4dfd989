/*
 * Supplies each node's attributes through its tree loader; the fallback entry and the indexing
 * come from AttributeStackBase.
 */
package norterex;

import java.io.IOException;
import java.util.List;

class TreeAttributeStack extends AttributeStackBase
{
    final GitAttributesFile owner;

    TreeAttributeStack(final GitAttributesFile owner, final List nodes, final GitAttributes fallback) {
        super(nodes, fallback);
        this.owner = owner;
    }

    @Override
    protected GitAttributes selectSource(final AttributesNode node) throws IOException {
        return node.treeLoader.load();
    }
}
