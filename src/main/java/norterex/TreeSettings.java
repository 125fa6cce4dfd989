package norterex;

/**
 * The settings of the file trees, as the app context hands them out.
 */
public interface TreeSettings {
}
