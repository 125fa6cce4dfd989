/*
 * Selection mode passed to the Git setup page, with only one value.
 */
package norterex;

public enum GitSelectionMode {
    DEFAULT
}
