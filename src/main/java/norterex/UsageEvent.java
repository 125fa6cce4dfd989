/*
 * Carries the name of a usage event, readable within the package.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class UsageEvent {

    @NotNull
    final String name;

    public UsageEvent(@NotNull String name) {
        this.name = name;
    }
}
