package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a scan of the index and work tree reads: the repository, its index and its settings.
 */
public interface ScanContext {

    @NotNull
    Repository3 getRepository();

    @Nullable
    IndexSnapshot getIndexSnapshot();

    @NotNull
    ConfigScope2 getConfig();

    @NotNull
    StoreOptions getStoreOptions();

    boolean isPrecomposeUnicodeSupported();

    @NotNull
    StatOptions getIgnoreSource();

    @Nullable
    ProcessCommand getLfsCache();
}
