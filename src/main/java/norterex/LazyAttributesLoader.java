/*
 * Parses one attributes file on first load, restricts the result with the given filter, and caches
 * it, so later calls never touch the file. If opening or parsing throws, nothing is cached and the
 * next call tries again. Try-with-resources closes the stream on both paths.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class LazyAttributesLoader
{
    @NotNull
    private final Path path;
    private final boolean isFollowLinks;
    @NotNull
    private final KeyFilter attributeSource;
    private GitAttributes loaded;

    protected LazyAttributesLoader(@NotNull final Path path, final boolean followLinks, @NotNull final KeyFilter attributeSource) {
        this.path = path;
        this.isFollowLinks = followLinks;
        this.attributeSource = attributeSource;
    }

    final GitAttributes load() throws IOException {
        if (this.loaded != null) {
            return this.loaded;
        }
        try (final InputStream stream = Files.newInputStream(this.path)) {
            // loaded is set only after a successful parse, which is what makes a failed load
            // retryable.
            this.loaded = GitAttributes.restrictTo(GitAttributes2.parseStream(stream, this.isFollowLinks), this.attributeSource);
        }
        return this.loaded;
    }
}
