package norterex;

/**
 * The program's images, as the app context hands them out.
 */
public interface IconCache {
}
