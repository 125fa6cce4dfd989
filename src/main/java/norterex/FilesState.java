package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What the files panel shows: the file whose diff it shows, none when empty.
 */
public record FilesState(@Nullable FilePathSpec path) {
}
