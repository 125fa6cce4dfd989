/*
 * Warning notification for an aging on-premise license certificate: it keeps the certificate's end
 * date passed in by ActivationManager and, when details are requested, writes that date with a
 * request to reconnect to the company's license server.
 */
package norterex;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

class OnPremiseOutdatedNotification extends Notification {
    final Date expiryDate;
    final ActivationManager activationManager;

    OnPremiseOutdatedNotification(ActivationManager activationManager, String key, String title, String message, Severity severity, NotificationAction showActiveNotification, boolean dialog, NotificationListener listener, Date date) {
        super(key, title, message, severity, showActiveNotification, dialog, listener);

        this.activationManager = activationManager;
        this.expiryDate = date;
    }

    @Override
    public void addDetails(@NotNull Output output, @NotNull Context context) {
        // The date is formatted year-month-day with the default time zone.
        String dateString = new SimpleDateFormat("yyyy-MM-dd").format(expiryDate);
        output.write("Your license certificate will stop working on " + dateString + ". Please connect to your company's license server as soon as possible to receive a new certificate.");
    }
}
