package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The file an Azure DevOps line comment is placed in, and its side of the diff.
 *
 * @param left whether the line is the old file's, else the new file's
 */
public record ParentKind(@NotNull FilePathSpec path, boolean left) {
}
