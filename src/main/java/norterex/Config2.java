/*
 * Describes read access to a Git configuration by section, optional subsection and name. A static
 * helper turns Git's boolean spellings into Boolean values.
 */
package norterex;

import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read access to a Git configuration.
 */
public interface Config2 {

    boolean hasSection(@NotNull String section);

    @NotNull
    Set<String> getSubsections(@NotNull String section);

    boolean hasSubsection(@NotNull String section, @Nullable String subsection);

    boolean hasValue(@NotNull String section, @Nullable String subsection, @NotNull String name);

    @Nullable
    String getString(@NotNull String section, @Nullable String subsection, @NotNull String name);

    @NotNull
    String[] getStringList(@NotNull String section, @Nullable String subsection, @NotNull String name);

    boolean getBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean defaultValue);

    void forEachEntry(@NotNull ConfigEntryVisitor visitor);

    @Nullable
    Path getPath();

    /**
     * @return the boolean Git reads from the value, null if the value is null or not a boolean
     */
    @Nullable
    static Boolean parseBoolean(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // Trims and lowercases with the root locale, so matching does not depend on the user's
        // locale; for example " YES " reads as true.
        switch (value.trim().toLowerCase(java.util.Locale.ROOT)) {
            // An empty or blank value reads as true here.
            case "":
            case "true":
            case "yes":
            case "on":
            case "1":
                return Boolean.TRUE;
            case "false":
            case "no":
            case "off":
            case "0":
                return Boolean.FALSE;
            default:
                // Anything else, such as "2" or "maybe", gives null and leaves the handling to the
                // caller; ConfigBase throws in that case.
                return null;
        }
    }
}
