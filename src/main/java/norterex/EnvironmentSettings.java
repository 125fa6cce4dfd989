package norterex;

/**
 * The settings of the program's environment, as the app context hands them out.
 */
public interface EnvironmentSettings {
}
