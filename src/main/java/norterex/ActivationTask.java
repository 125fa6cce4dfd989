package norterex;

/**
 * Lets the user activate the licence again.
 */
public interface ActivationTask extends NotificationListener {
}
