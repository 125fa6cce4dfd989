/*
 * Receives app notifications for an InvestigateContext. Both callbacks ignore their arguments, and
 * the stored context is not read.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class InvestigateContextListener implements AppNotificationListener {

  final InvestigateContext context;

  InvestigateContextListener(InvestigateContext context) {
    this.context = context;
  }

  @Override
  public void notificationAdded(@NotNull AppNotification notification) {

  }

  @Override
  public void notificationChanged(@NotNull AppNotification notification, int flags) {

  }
}
