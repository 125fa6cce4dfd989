package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What the nodes drawn in one colour share; {@link ColorCache} gives it its colour index.
 */
public abstract class ColorKey {
    @Nullable private Integer value;

    /**
     * @return the index of the key's colour, null until a colour cache has given it one
     */
    @Nullable
    public Integer getValue() {
        return value;
    }

    void setValue(@Nullable Integer value) {
        this.value = value;
    }
}
