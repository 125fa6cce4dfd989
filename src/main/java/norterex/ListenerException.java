package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The listener a task reports to was stopped.
 */
public class ListenerException extends Exception {
	public ListenerException() {
		super("Stopped");
	}

	public static void check(@NotNull LineListener listener) throws ListenerException {
		if (listener.isStopped()) {
			throw new ListenerException();
		}
	}
}
