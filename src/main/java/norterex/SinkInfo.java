package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a {@link ContentSink} writes to, and in which encoding.
 */
public record SinkInfo(@NotNull String title, @NotNull String encoding) {
}
