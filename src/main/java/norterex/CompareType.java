/*
 * Fixed set of comparison modes, each pairing an identifier kept by NamedConstant with display
 * text; the private constructor keeps the set closed to these two instances.
 */
package norterex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CompareType extends NamedConstant {
    public static final CompareType headVsIndex = new CompareType("index-vs-head", "HEAD vs. Index");
    public static final CompareType indexVsWorkingTree = new CompareType("working-tree-vs-index", "Index vs. Working Tree");
    /**
     * Read-only list with the working-tree comparison first, so anything iterating it sees that
     * order.
     */
    public static final List<CompareType> values = Collections.unmodifiableList(Arrays.asList(indexVsWorkingTree, headVsIndex));

    private final String description;

    private CompareType(String name, String description) {
        super(name);
        this.description = description;
    }

    /**
     * Returns the display text of this compare type.
     */
    public String getDescription() {
        return description;
    }
}
