package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A ref as the ref database names it, before it is known to be a valid ref name.
 */
public final class RefKey {
    @NotNull
    final String name;

    RefKey(@NotNull String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RefKey && ((RefKey) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
