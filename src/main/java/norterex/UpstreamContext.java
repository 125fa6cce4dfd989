package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What changing the upstream of a branch works with.
 */
public interface UpstreamContext {
    @NotNull
    Repository3 getRepository();

    @NotNull
    StoreOptions getOptions();

    @NotNull
    UpstreamCommand getGit();

    @NotNull
    RefNotifier getRefNotifier();

    @NotNull
    TrackingConfigurator getTrackingConfigurator();
}
