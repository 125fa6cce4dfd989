package norterex;

/**
 * The logs of files already read, as the app context hands them out.
 */
public interface FileLogCache {
}
