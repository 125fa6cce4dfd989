package norterex;

/**
 * Where a command asks the user before it runs.
 */
public interface CommandCallbacks {
}
