package norterex;

/**
 * A configuration could not be read or holds an invalid value.
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
