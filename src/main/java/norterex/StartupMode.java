/*
 * The two startup modes that can be chosen: log and wt.
 */
package norterex;

public enum StartupMode {
    log, wt
}
