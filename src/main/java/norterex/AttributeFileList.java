/*
 * Ordered store of attribute sets, each paired with the directory it applies to, read through
 * ObjectIndex2. There moveNext reports the entry count, and an index returns that entry's
 * directory or attribute set. Entries keep insertion order, and the same directory may be added
 * twice.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeFileList implements ObjectIndex2 {

    /**
     * Raw list of Pair objects holding the attribute set first and its directory second; the
     * getters cast each half back.
     */
    private final List entries;

    @Override
    @NotNull
    public FilePathSpec getPath(int index) {
        // A null stored path throws IllegalStateException; an index outside 0..size-1 fails in the
        // list itself.
        FilePathSpec path = (FilePathSpec) ((Pair) entries.get(index)).second;
        if (path == null) {
            failNull(0);
        }
        return path;
    }

    @Override
    public int moveNext() {
        // Returns the entry count without advancing anything; callers walk indices from count - 1
        // down to 0.
        return entries.size();
    }

    @Override
    @Nullable
    public GitAttributes getObjectIdAt(final int index) {
        return (GitAttributes) ((Pair) entries.get(index)).first;
    }

    /**
     * Null arguments throw IllegalArgumentException, naming argument 0 for the directory and 1 for
     * the attributes.
     */
    public void add(@NotNull FilePathSpec baseDir, @NotNull GitAttributes attr) {
        if (baseDir == null) {
            failNull(1);
        }
        if (attr == null) {
            failNull(2);
        }
        entries.add(new Pair(attr, baseDir));
    }

    public AttributeFileList() {
        entries = new ArrayList();
    }

    @SuppressWarnings("ConstantConditions")
    private static void failNull(final int id) {
        final String text;
        switch (id) {
            case 1:
            case 2:
            case 3:
                text = "Argument %s for @NotNull parameter must not be null";
                break;
            default:
                text = "@NotNull method must not return null";
                break;
        }
        final Object[] args;
        switch (id) {
            case 1:
            case 3:
                args = new Object [] { "0" };
                break;
            case 2:
                args = new Object [] { "1" };
                break;
            default:
                args = new Object[0];
                break;
        }
        final String s = String.format(text, args);
        final RuntimeException e;
        switch (id) {
            case 1:
            case 2:
            case 3:
                e = new IllegalArgumentException(s);
                break;
            default:
                e = new IllegalStateException(s);
                break;
        }
        throw e;
    }
}
