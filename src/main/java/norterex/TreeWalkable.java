/*
 * Something that can walk its tree, reporting to a TreeVisitor and building paths with a
 * PathFactory.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface TreeWalkable {

    void walk(@NotNull TreeVisitor visitor, @NotNull PathFactory pathFactory) throws RepoException;
}
