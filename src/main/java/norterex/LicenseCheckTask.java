/*
 * Loads the stored licence file and, if one exists, sends it to the licence client as a "check"
 * request, then installs the licence that comes back. Certificate and other licence failures are
 * only logged at warn level. An access-denied answer is logged and then starts the activation
 * task.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Checks the stored licence with the licence server; a refused licence asks the user to activate again.
 */
public final class LicenseCheckTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger("sc.license.check");

    @NotNull
    private final ActivationTask activationTask;
    @NotNull
    private final LicenseClient licenseClient;
    @NotNull
    private final ActivationManager activationManager;

    public LicenseCheckTask(@NotNull ActivationTask activationTask, LicenseProvider licenseProvider, @NotNull LicenseClient licenseClient,
                            @NotNull ActivationManager activationManager) {
        this.activationTask = activationTask;
        this.licenseClient = licenseClient;
        this.activationManager = activationManager;
    }

    @Override
    public void run() {
        final License license = activationManager.loadLicenseFile(false);
        // With no stored licence there is nothing to check, and no request is sent.
        if (license == null) {
            return;
        }

        try {
            activationManager.installLicense(licenseClient.requestLicense("check", license));
        } catch (AccessDeniedException e) {
            log.warn("The license server refused the license: " + e.getMessage());
            // Activation runs on the same thread, after the warning is logged.
            activationTask.run();
        } catch (CertificateException e) {
            log.warn("Failed to check the license: " + e.getMessage());
        } catch (LicenseException e) {
            // The exception's message field is logged as the whole warning, with no prefix.
            log.warn(e.message);
        }
    }
}
