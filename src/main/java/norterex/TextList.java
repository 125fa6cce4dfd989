/*
 * An indexed sequence of texts, read by size and by position, whose entries are never null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface TextList {

    int size();

    @NotNull
    String get(int index);
}
