package norterex;

/**
 * Something the program reads its Git configuration from.
 */
public interface ConfigSource {
}
