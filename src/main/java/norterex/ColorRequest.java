package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A painter's request for the colour of a node or line of the graph.
 */
public final class ColorRequest {
    @NotNull private final Object target;
    @NotNull private final ColorKey colorIndex;

    public ColorRequest(@NotNull Object target, @NotNull ColorKey colorIndex) {
        this.target = target;
        this.colorIndex = colorIndex;
    }

    @NotNull
    public Object getTarget() {
        return target;
    }

    @NotNull
    public ColorKey getColorIndex() {
        return colorIndex;
    }
}
