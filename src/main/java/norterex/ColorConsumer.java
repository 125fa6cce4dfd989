/*
 * Callback that receives a colour chosen for something to draw.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

public interface ColorConsumer {
    void setColor(@NotNull Color color);
}
