package norterex;

/**
 * How a dependent refresh runs.
 */
final class RefreshOptions {
}
