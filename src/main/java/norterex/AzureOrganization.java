package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An Azure DevOps organization, by the name its URLs use.
 */
public final class AzureOrganization {
    @NotNull
    private final String name;

    public AzureOrganization(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
