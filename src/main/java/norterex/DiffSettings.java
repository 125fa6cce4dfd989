package norterex;

/**
 * The user's preferences for showing differences.
 */
public final class DiffSettings implements DiffOptions {
}
