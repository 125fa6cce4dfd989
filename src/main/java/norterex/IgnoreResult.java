/*
 * Lists the two outcomes, ignored or unignored, that an ignore check can report.
 */
package norterex;

public enum IgnoreResult {
    IGNORED,
    UNIGNORED
}
