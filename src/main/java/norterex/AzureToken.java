package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An Azure DevOps access token: one the user entered (a personal access token, sent as Basic) or one from OAuth
 * (sent as Bearer).
 */
public final class AzureToken {
    @NotNull
    private final String value;
    private final boolean manual;

    public AzureToken(@NotNull String value, boolean manual) {
        this.value = value;
        this.manual = manual;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    public boolean isManual() {
        return manual;
    }
}
