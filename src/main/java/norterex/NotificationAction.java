/*
 * A marker type with no members, which the notification constructor accepts.
 */
package norterex;

public interface NotificationAction {
}
