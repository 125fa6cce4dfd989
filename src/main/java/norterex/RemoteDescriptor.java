package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of a remote's setup. getProtocol is derived from useSshUrl alone, giving SSH when
 * it is true and HTTPS otherwise.
 */
public interface RemoteDescriptor {
    @NotNull
    public Object getObject();

    @NotNull
    public String getRemoteName();

    @Nullable
    public String getName();

    public boolean useSshUrl();

    @NotNull
    default public Protocol getProtocol() {
        return this.useSshUrl() ? Protocol.SSH : Protocol.HTTPS;
    }
}
