package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What a {@link LogListener} asks of a new log.
 */
record LogOptions(boolean firstParentOnly, boolean followRenames, @Nullable FilePathSpec file) {
}
