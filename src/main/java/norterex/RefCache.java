package norterex;

/**
 * The refs the program has read, as the app context hands them out.
 */
public interface RefCache {
}
