package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Told of the notices of the maker's server.
 */
public interface AppNotificationListener {

  void notificationAdded(@NotNull AppNotification notification);

  /**
   * Both callbacks always receive a notice; only a change comes with flags.
   */
  void notificationChanged(@NotNull AppNotification notification, int flags);
}
