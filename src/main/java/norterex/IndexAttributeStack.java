/*
 * Supplies each node's attributes through its index loader; the fallback entry and the indexing
 * come from AttributeStackBase.
 */
package norterex;

import java.io.IOException;
import java.util.List;

class IndexAttributeStack extends AttributeStackBase
{
    final GitAttributesFile owner;

    IndexAttributeStack(final GitAttributesFile owner, final List nodes, final GitAttributes fallback) {
        super(nodes, fallback);
        this.owner = owner;
    }

    @Override
    protected GitAttributes selectSource(final AttributesNode node) throws IOException {
        return node.indexLoader.load();
    }
}
