package norterex;

/**
 * How a push reaches its remote; the defaults of the remote's configuration.
 */
public record TransportSettings() {

	public static final TransportSettings DEFAULT = new TransportSettings();
}
