package norterex;

/**
 * What the hosting clients ask about the servers they talk to. The app's {@link HostingProviderStore} is the one.
 */
public interface ServerClient {
}
