package norterex;

/**
 * The settings of the graph the application context hands to the log and its colour scheme.
 */
public final class GraphSettings {
}
