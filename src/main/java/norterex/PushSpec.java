package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The refspecs a push sends, and whether the tags pointing into them go along.
 */
public record PushSpec( @NotNull List<String> refspecs, boolean followTags ) {
}
