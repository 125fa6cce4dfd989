package norterex;

/**
 * The program's runner of background tasks, as the app context hands it out.
 */
public interface TaskScheduler {
}
