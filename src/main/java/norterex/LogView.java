package norterex;

/**
 * The log a {@link LogListener} is told about.
 */
interface LogView {
}
