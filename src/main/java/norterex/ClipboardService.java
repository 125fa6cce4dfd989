package norterex;

/**
 * The program's clipboard, as the app context hands it out.
 */
public interface ClipboardService {
}
