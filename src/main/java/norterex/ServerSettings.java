/*
 * Holds the version, build number and platform number given at construction and hands them back
 * unchanged through getters. Nothing here checks or converts them.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The version of the program as the licence servers see it.
 */
public final class ServerSettings {

    @NotNull
    private final String version;
    @NotNull
    private final String buildNumber;
    private final int platform;

    /**
     * Stores the arguments as given. The strings are annotated non-null but are not checked here.
     */
    public ServerSettings(@NotNull String version, @NotNull String buildNumber, int platform) {
        this.version = version;
        this.buildNumber = buildNumber;
        this.platform = platform;
    }

    @NotNull
    public String getVersion() {
        return version;
    }

    @NotNull
    public String getBuildNumber() {
        return buildNumber;
    }

    public int getPlatform() {
        return platform;
    }
}
