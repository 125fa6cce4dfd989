/*
 * Callback for tree walks: shouldDescend gates entering a tree and visitEntry receives each
 * non-tree entry.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface TreeVisitor {

    boolean shouldDescend(ObjectKey id, FilePathSpec path);

    void visitEntry(@Nullable ObjectKey id, FilePathSpec path, FileMode2 fileMode);
}
