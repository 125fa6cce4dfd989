/*
 * Wraps the id string, so ids compare, hash and print by that string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The program's own id of a remote, kept as remote.&lt;name&gt;.norterexID.
 */
public final class NorteRexId {
    private final String value;

    public NorteRexId(@NotNull String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another id with the same string; hashCode agrees by using the string's own
        // hash.
        return obj instanceof NorteRexId && ((NorteRexId) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
