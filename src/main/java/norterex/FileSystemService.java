package norterex;

/**
 * The program's access to the file system, as the app context hands it out.
 */
public interface FileSystemService {
}
