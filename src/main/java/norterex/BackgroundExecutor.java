package norterex;

import java.util.concurrent.Executor;

/**
 * The program's executor for work off the UI thread (Main creates it; the app context hands it out): the CI clients
 * run their requests on it.
 */
public interface BackgroundExecutor extends Executor {
}
