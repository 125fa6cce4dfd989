/*
 * Holds one shared, unmodifiable empty list of RefInfo for code that has no refs.
 */
package norterex;

import java.util.Collections;
import java.util.List;

final class EmptyRefs {
    static final List<RefInfo> INSTANCE = Collections.emptyList();

    private EmptyRefs() {
    }
}
