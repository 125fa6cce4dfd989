/*
 * Two severities, a warning and an error, in that order.
 */
package norterex;

public enum Severity {
    WARNING,
    ERROR
}
