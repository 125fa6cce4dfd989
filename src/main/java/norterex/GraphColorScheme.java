package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Colours the nodes and lines of the graph the log paints.
 */
public abstract class GraphColorScheme {
    protected GraphColorScheme(@NotNull GraphSettings settings, @NotNull ThemeSettings theme) {
    }

    /**
     * Sets the graph the scheme colours; null when the log shows none.
     */
    public void setRepositoryState(@Nullable Repository2 repo) {
    }

    @NotNull
    public abstract Color getColor(@NotNull CommitColorKey key);

    public abstract void assignColor(ColorRequest request, List lanes, boolean highlighted, ColorConsumer consumer);
}
