package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Azure DevOps account as its requests need it: where its organizations are served, the protocol of its clone
 * URLs, the client certificate its requests offer.
 */
public interface AzureHostConfig extends RemoteDescriptor {
    /**
     * @param path an organization, or an organization and a project ("org/project")
     */
    @NotNull
    RemoteUrl getUrl(@NotNull String path);

    @Nullable
    String getHost();

    @Nullable
    Path getSslClientCertificate();

    @Nullable
    String getSslClientCertificatePassword();
}
