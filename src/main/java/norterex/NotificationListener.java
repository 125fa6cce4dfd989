package norterex;

/**
 * Run when the user acts on a notification.
 */
public interface NotificationListener extends Runnable {
}
