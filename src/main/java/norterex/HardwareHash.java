/*
 * An immutable pair of a name and its value, printed as "name: value".
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class HardwareHash {

    @NotNull
    public final String name;
    @NotNull
    public final String value;

    /**
     * Only code in this package can create instances.
     */
    HardwareHash(@NotNull String name, @NotNull String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
