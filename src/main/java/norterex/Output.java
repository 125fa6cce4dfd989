/*
 * Receives text through its single write method.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface Output {

    void write(@NotNull String text);
}
