/*
 * Builds commit graph colors on top of GraphColorScheme, using a palette chosen from the theme
 * settings and a cache that reads commits through a ColorNodeAdapter. Each non-null repository
 * triggers a rebuild from its commit graph. Lane coloring maps a request's color index through a
 * fixed reorder table into the palette's color table.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitColorScheme extends GraphColorScheme {
    private final ColorPalette colorPalette;
    private final ColorCache colorCache;

    public CommitColorScheme(GraphSettings settings, @SuppressWarnings("TypeMayBeWeakened") ThemeSettings isDark) {
        super(settings, isDark);

        //noinspection ThisEscapedInObjectConstruction
        this.colorPalette = new ColorPalette(isDark);
        this.colorCache = new ColorCache(new ColorNodeAdapter(this));
    }

    @Override
    public void setRepositoryState(@Nullable Repository2 repo) {
        super.setRepositoryState(repo);

        // A null repository still reaches the superclass but leaves the cache unchanged.
        if (repo != null) {
            this.colorCache.rebuild(repo.getCommitGraph());
        }
    }

    @Override
    public @NotNull Color getColor(@NotNull CommitColorKey l) {
        // The key is ignored, so every key yields the palette's default color.
        return this.colorPalette.getDefaultColor();
    }

    @Override
    public void assignColor(ColorRequest c, List lanes, boolean highlighted, ColorConsumer bi) {
        ColorTable table = this.colorPalette.getColorTable();
        bi.setColor(
                colorAt(Preconditions.checkNotNull(c.getColorIndex().getValue(), () -> {
                    var sb = new StringBuilder("null-color; target=");
                    if (c.getTarget() instanceof GraphCommit commit) {
                        sb.append("(id=");
                        sb.append(commit.getId());
                        sb.append(";invisibleEndNode=");
                        sb.append(commit.isInvisibleEndNode());
                        sb.append(")");
                    }

                    return sb.toString();
                }), table)
        );
    }



    /**
     * Holds each number from 0 to 15 exactly once, so each of the first 16 indices maps to a
     * distinct slot.
     */
    private static final int[] colors = new int[]{0, 10, 4, 14, 8, 2, 12, 6, 1, 11, 5, 15, 9, 3, 13, 7};

    private static Color colorAt(int i, ColorTable c) {
        // Example: index 1 reads slot 10 and index 2 reads slot 4, while index 16 or more is used
        // unchanged.
        return c.get(i < colors.length ? colors[i] : i);
    }
}
