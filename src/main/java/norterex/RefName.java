/*
 * Value type wrapping a ref-name string, with equality and hashing based on that string alone.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefName implements NamedRef2 {
    private final String name;

    /**
     * Compares names across any NamedRef2 implementations and tolerates null. The same instance,
     * including both null, gives true; exactly one null gives false; otherwise the getRefName
     * strings are compared.
     */
    public static boolean equalNames(@Nullable NamedRef2 name1, @Nullable NamedRef2 name2) {
        if (name1 == name2) {
            return true;
        } else if (name1 != null && name2 != null) {
            return Objects.equals(name1.getRefName(), name2.getRefName());
        } else {
            return false;
        }
    }

    public RefName(@NotNull String name) {
        super();
        this.name = name;
    }

    @Override
    @NotNull
    public String getRefName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Requires an exact class match, so a subclass instance with the same name is unequal,
        // which keeps equals symmetric.
        if (obj != null && obj.getClass() == this.getClass()) {
            RefName rhs = (RefName)obj;
            return this.name.equals(rhs.name);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return this.name;
    }
}
