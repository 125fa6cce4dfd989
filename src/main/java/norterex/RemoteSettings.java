/*
 * Mutable RemoteDescriptor that stores each setting in a field behind final getters and setters,
 * leaving only isOAuthSupported to subclasses. The owner is fixed at construction, while the name
 * and the three flags can be changed at any time. The flags start as false and the name as null
 * until set, so a fresh instance reports HTTPS from getProtocol.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoteSettings implements RemoteDescriptor {
    private final Object owner;
    /**
     * Null until setName is called, so getName may return null.
     */
    @Nullable
    private String name;
    private boolean createUpstreamRemote;
    private boolean useSshUrl;
    private boolean useOAuthRepositoryAuthentication;

    public abstract boolean isOAuthSupported();

    protected RemoteSettings(@NotNull Object owner) {
        this.owner = owner;
    }

    @Override
    @NotNull
    public final Object getObject() {
        return this.owner;
    }

    @Override
    public final boolean useSshUrl() {
        return this.useSshUrl;
    }

    public final void setUseSshUrl(boolean useSshUrl) {
        this.useSshUrl = useSshUrl;
    }

    public final boolean isUseOAuthRepositoryAuthentication() {
        return this.useOAuthRepositoryAuthentication;
    }

    public final void setUseOAuthRepositoryAuthentication(boolean useOAuthRepositoryAuthentication) {
        this.useOAuthRepositoryAuthentication = useOAuthRepositoryAuthentication;
    }

    @Override
    @Nullable
    public final String getName() {
        return this.name;
    }

    public final void setName(@Nullable String name) {
        this.name = name;
    }

    public final boolean isCreateUpstreamRemote() {
        return this.createUpstreamRemote;
    }

    public final void setCreateUpstreamRemote(boolean createUpstreamRemote) {
        this.createUpstreamRemote = createUpstreamRemote;
    }
}
