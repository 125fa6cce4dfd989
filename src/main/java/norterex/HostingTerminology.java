/*
 * Holds seven unchangeable strings that name a hosting service and its pull requests in the forms
 * the texts need: plain and lower-case, singular and plural, an abbreviation and a close verb. The
 * constructor stores its arguments without any checks.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a hosting service calls itself and its pull requests, in the forms the texts need.
 */
public final class HostingTerminology {
    @NotNull
    private final String providerName;
    @NotNull
    private final String lowerCaseName;
    @NotNull
    private final String lowerCasePluralName;
    @NotNull
    private final String name;
    @NotNull
    private final String pluralName;
    @NotNull
    private final String abbreviation;
    @NotNull
    private final String closeVerb;

    /**
     * All seven parameters are Strings, so two swapped arguments still compile. Pass them in the
     * declared order: provider, lower-case name, lower-case plural, name, plural, abbreviation,
     * close verb.
     */
    public HostingTerminology(@NotNull String providerName, @NotNull String lowerCaseName, @NotNull String lowerCasePluralName,
                              @NotNull String name, @NotNull String pluralName, @NotNull String abbreviation, @NotNull String closeVerb) {
        this.providerName = providerName;
        this.lowerCaseName = lowerCaseName;
        this.lowerCasePluralName = lowerCasePluralName;
        this.name = name;
        this.pluralName = pluralName;
        this.abbreviation = abbreviation;
        this.closeVerb = closeVerb;
    }
}
