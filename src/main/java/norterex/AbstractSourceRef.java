/*
 * Base for a source reference that keeps the path it was given and, when asked, a normalized form
 * of it. Subclasses supply the name, URL, path and type name, while identity comes from the
 * resolved path.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSourceRef {
    private final FilePathSpec resolved;
    private final FilePathSpec original;

    public abstract String getName();

    public abstract String getUrl();

    public abstract String getPath();

    public abstract String getTypeName();

    /**
     * When normalize is false both fields hold the same object, so equality compares the path
     * exactly as given.
     */
    protected AbstractSourceRef(@NotNull FilePathSpec original, boolean normalize) {
        this.resolved = normalize ? original.normalized() : original;
        this.original = original;
    }

    // Equality and hashing use the resolved path; toString shows the original one.
    @Override
    public final boolean equals(Object object) {
        // The exact class check keeps equality symmetric: two different subclasses with the same
        // resolved path are never equal.
        if (object == null || object.getClass() != this.getClass()) {
            return false;
        }
        AbstractSourceRef abstractSourceRef = (AbstractSourceRef)object;
        return this.resolved.equals(abstractSourceRef.resolved);
    }

    @Override
    public final int hashCode() {
        return this.resolved.hashCode();
    }

    @Override
    public final String toString() {
        return this.original.toString();
    }

    public final FilePathSpec getResolved() {
        return this.resolved;
    }

    public FilePathSpec getOriginal() {
        return this.original;
    }
}
