/*
 * Receives config entries one per call: section, optional subsection, name, a nullable value and a
 * nullable source file.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ConfigEntryVisitor {
    void process(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable String value, @Nullable Path file);
}
