/*
 * Manages a product's license state: it reads, checks, stores and replaces license files, falls
 * back to a 7-day evaluation, and asks an on-premise server or the activation service for
 * licenses. Most public checks end in validateLicense, which picks a status and, through
 * setLicense, records the active license that isLicensed, the view model and the schedulers read.
 * The order of calls matters: configure supplies the provider, reporter and listener that
 * initClient passes to the LicenseClient, and initClient must run before anything that uses
 * licenseClient (refreshLicense, getLicenseResult, sendRequest, scheduleTask). The two schedulers
 * repeat their checks on the given executor. Files live next to the license path (a ".url" file
 * and "license-replaced-" backups) and in the data directory ("evaluation", "activation").
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivationManager {
    /**
     * Each delay is read as seconds and multiplied by the long 1000L, so the product is computed
     * in long milliseconds.
     */
    private static final long initialDelay    = 1000L * Config.getInt("debug.activationManager.activation.initialDelay", 0, 60, 60); // Initial delay between application start and first activation check
    private static final long periodicDelay   = 1000L * Config.getInt("debug.activationManager.activation.periodicDelay", 0, 86400, 86400); // Periodic delay for activation check after a successful activation (24h)
    private static final long errorDelay      = 1000L * Config.getInt("debug.activationManager.activation.errorDelay", 0, 300, 300); // Delay for activation check in case of a network problem
    private static final long fetchDelay      = 1000L * Config.getInt("debug.activationManager.activation.fetchDelay", 0, 86400, 86400); // Delay to fetch a new signed certificate from the activation server (24h by default).

    // Delay for checking the on-premise license (let's do that once per day).
    private static final long onPremiseDelay  = 1000L * Config.getInt("debug.activationManager.onPremiseLicense.delay", 0, 86400, 86400); // Delay to check the on-premise license (24h by default).

    private final String product;
    private final LicenseStore licenseStore;
    private final ServerSettings serverSettings;
    /**
     * Passed on to every LicenseServerClient that requestLicense and verifyServerUrl create.
     */
    private final @NotNull Map parameters;
    final Registry registry;
    private final KeyStore keyStore;
    private final LicenseParser licenseParser;

    /**
     * Read each time an email is needed, so configure can replace it later; the parser built in
     * the constructor keeps the supplier it was given there.
     */
    private @NotNull Supplier emailSupplier;
    LicenseProvider licenseProvider;
    private ErrorReporter errorReporter;
    private EventListener eventListener;
    private LicenseClient licenseClient;

    private RegistrationProvider activationState;

    private Evaluator evaluator;

    /**
     * Set only through setLicense; null until validateLicense finds a valid license or a running
     * evaluation.
     */
    private LicenseInfo3 activeLicense;
    private @Nullable License licenseFile;
    /**
     * Non-null only while an evaluation is active, because setLicense wraps only evaluation data.
     */
    @Nullable LicenseInfo licenseInfo;

    public ActivationManager(@NotNull String product, @NotNull LicenseStore licenseStore, @NotNull ServerSettings serverSettings, @NotNull Map parameters) {
        this.product = product;
        this.licenseStore = licenseStore;
        this.serverSettings = serverSettings;
        this.parameters = parameters;
        this.emailSupplier = () -> Product.getGitEmail();

        registry = Registry.getInstance();
        keyStore = KeyStore.getInstance();
        // The parser receives the supplier held at this point, and configure does not reach it.
        licenseParser = LicenseParser.create(product, serverSettings.getVersion(), serverSettings.getPlatform(), registry, keyStore, emailSupplier);
    }

    /**
     * Call this before initClient, because initClient hands the provider, reporter and listener to
     * the LicenseClient it creates.
     */
    public final void configure(Supplier emailSupplier, @NotNull LicenseProvider licenseProvider, @NotNull ErrorReporter errorReporter, @NotNull EventListener eventListener) {
        this.emailSupplier = emailSupplier;
        this.licenseProvider = licenseProvider;
        this.errorReporter = errorReporter;
        this.eventListener = eventListener;
    }

    public final void initClient(@NotNull Executor executor) {
        final String defaultUrl = "https://api.license-server.example/api/licenses?requestLicense&product=" + Product.getName();
        final String url = Config.getString("licenseServerUrl", defaultUrl);
        // The configured "licenseServerUrl" overrides the built-in default address.
        this.licenseClient = new LicenseClient(url, licenseStore, licenseProvider, errorReporter, executor, eventListener);
    }

    public final @Nullable String getLicenseText() {
        // Passing true yields null for licenses that carry an activation key, so text is returned
        // only for plain license files.
        final License license = loadLicenseFile(true);
        return license != null ? licenseStore.toText(license) : null;
    }

    public final boolean isLicensed() {
        // With no license or evaluation recorded yet, nothing is licensed.
        if (activeLicense == null) {
            return false;
        }

        // The status is asked again at each call, so a license can stop counting without a new
        // setLicense.
        final LicenseStatus status = licenseStore.getStatus(activeLicense);
        return status == LicenseStatus.VALID
            || status == LicenseStatus.VALID_LIMITED
            || status == LicenseStatus.EVALUATION
            ;
    }

    public final @NotNull LicenseStatus getStatus() {
        // A configured or stored on-premise URL takes priority; only a VALID answer from that
        // server ends the method here, and any other result falls back to the local file.
        final String url = readLicenseUrl();
        if (url != null) {
            // A successful request also stores the license and its URL, which is how the URL stays
            // known after a restart.
            final ConfigData result = this.requestLicense(url);
            if (result.first == LicenseStatus.VALID) {
                return (LicenseStatus) result.first;
            }
        }

        return this.checkLicenseFile();
    }

    /**
     *
     * @param url
     * @return Status and error message
     */
    public final @NotNull ConfigData requestLicense(@NotNull String url) {
        // The email is checked before any network access; null or empty returns an ERROR pair and
        // the server is never contacted.
        final String email = (String) emailSupplier.get();
        if (Strings.isEmpty(email)) {
            return new ConfigData(LicenseStatus.ERROR, "Missing Git email address.", "Your Git email address needs to be configured before requesting licenses from the on-premise server.");
        }

        // When storing the license file, readLicenseUrl() will pick the server URL to be forwarded to that server.
        try {
            final License license = LicenseServerClient.create(url, product, serverSettings.getVersion(), serverSettings.getBuildNumber(), serverSettings.getPlatform(), registry, keyStore, licenseStore, parameters)
                .requestLicense(email)
                ;
            // storeLicense throws LicenseException if the license is not valid; it lands in the
            // catch below, so this method reports ERROR instead of throwing.
            final LicenseStatus status = storeLicense(license, url);

            return new ConfigData(status, "", "");
        } catch (AccessDeniedException e) {
            getLogger().error(e.getMessage());
            return new ConfigData(LicenseStatus.ERROR, "Failed to fetch license file.", "The server has rejected access. This usually indicates that you are not (yet) allowed to use " + Product.getName());
        } catch (CertificateException | LicenseException e) {
            getLogger().error(e.getMessage());
            return new ConfigData(LicenseStatus.ERROR, "Failed to fetch license file.","Please verify that the specified URL is correct or contact your administrator.");
        }
    }

    public void verifyServerUrl(@NotNull String url) throws CertificateException {
        // Throws CertificateException when the health check fails; nothing is stored.
        final LicenseServerClient client = LicenseServerClient.create(url, product, serverSettings.getVersion(), serverSettings.getBuildNumber(), serverSettings.getPlatform(), registry, keyStore, licenseStore, parameters);
        client.checkServerHealth();
    }

    public boolean hasOnPremiseServer() {
        // Only the configured URL counts here, not one stored in the ".url" file.
        return getOnPremiseUrl() != null;
    }

    public final @NotNull LicenseStatus checkLicenseFile() {
        License licenseFile = null;

        try {
            // A missing or unreadable file leaves licenseFile null, and validateLicense then
            // searches the store and the evaluation data.
            licenseFile = licenseStore.parseLicense(new LicenseFileReader(this.licenseStore.getLicensePath()));
        } catch (IOException | ResponseException e) {
            // ignore
        }

        return validateLicense(licenseFile);
    }

    public final @NotNull LicenseStatus installLicense(@NotNull License license) throws LicenseException {
        // A null URL makes storeLicense delete any stored on-premise URL.
        return storeLicense(license, null);
    }

    public @NotNull LicenseStatus refreshLicense() {
        // Passing false keeps licenses that carry an activation key, which the refresh needs.
        final License license = this.loadLicenseFile(false);
        if (license == null) {
            return LicenseStatus.NONE;
        }

        // The fetched license is installed in the callback; a failed install is only logged, so
        // this method still returns normally.
        this.licenseClient.fetchLicense(fetched -> {
            try {
                installLicense(fetched);
            } catch (LicenseException e) {
                getLogger().error(e.message);
            }
        }, license);

        // The result reflects the license file on disk at this moment.
        return this.checkLicenseFile();
    }

    protected void setLicense(@NotNull LicenseInfo3 license, @Nullable License licenseFile, @Nullable LicenseData evaluationInfo) {
        // Once a license is recorded, a license of a different type is ignored; e.g. with an
        // evaluation active, a call with a file license of another type leaves the evaluation in
        // place.
        if (this.activeLicense != null && this.activeLicense.getType() != license.getType()) {
            return;
        }

        this.activeLicense = license;
        this.licenseFile = licenseFile;
        // Only the evaluation path passes evaluation data; file licenses reset licenseInfo to
        // null.
        this.licenseInfo = evaluationInfo != null ? new LicenseInfo(evaluationInfo) : null;
    }

    public final @Nullable License loadLicenseFile(boolean checkValidation) {
        // The primary path is tried first and the fallback path only if the first read returns
        // null.
        License license = this.licenseStore.readLicense(this.licenseStore.getLicensePath());

        if (license == null) {
            license = this.licenseStore.readLicense(this.licenseStore.getFallbackLicensePath());
        }

        if (license == null) {
            return null;
        } else {
            // With checkValidation true, a license that carries an activation key is hidden and
            // the result is null.
            return checkValidation && license.getContent().getActivationKey() != null ? null : license;
        }
    }

    public final @Nullable Path getLicenseDirectory() {
        return this.licenseStore.getLicenseDirectory();
    }

    public final @NotNull RegistrationProvider getActivationState() {
        return activationState;
    }

    public final void setActivationState(@NotNull RegistrationProvider activationState) {
        this.activationState = activationState;
    }

    protected final @NotNull LicenseInfo3 getActiveLicense() {
        return this.activeLicense;
    }

    protected final @Nullable License getLicenseFile() {
        return licenseFile;
    }

    @Deprecated
    public final LicenseProvider getLicenseProvider() {
        return licenseProvider;
    }

    public @NotNull LicenseStore getLicenseStore() {
        return licenseStore;
    }

    public LicenseInfo2 createViewModel() {
        return new LicenseInfo2(this, activeLicense);
    }

    public final void activateLicenseFile(final @NotNull License license) throws LicenseException {
        // Throws when the license is not valid, so the status check below only runs after a
        // successful store.
        this.installLicense(license);

        // Any recorded license counts as VALID; checkLicenseFile is needed only if none was
        // recorded.
        final LicenseStatus licenseStatus = activeLicense != null
                                            ? LicenseStatus.VALID
                                            : checkLicenseFile();

        if (licenseStatus != LicenseStatus.VALID
         && licenseStatus != LicenseStatus.VALID_LIMITED) {
            throw new LicenseException(
                "The license file seems to be invalid.",
                "Please exit " + Product.getName() + " and retry. If that fails, please contact the support at " + Product.getSupportAddress() + "."
            );
        }
    }

    public final void installEvaluation(final @NotNull LicenseData evaluation) throws LicenseException {
        final Path evaluationPath = getEvaluationPath();

        // The raw evaluation bytes are written unchanged to the "evaluation" file, replacing any
        // earlier one.
        try(OutputStream out = Files.newOutputStream(evaluationPath)) {
            StreamUtil.copy(new ByteArrayInputStream(evaluation.getRawData()), out);
        } catch (final IOException e) {
            throw new LicenseException(
                "Failed to write the evaluation file.",
                 "Maybe you don't have the necessary permissions to write to '" + PathUtil.toDisplayString(evaluationPath.getParent()) + "'?"
            );
        }

        // remove empty license file
        try {
            final Path licenseFile = licenseStore.getLicensePath();
            if (Files.isRegularFile(licenseFile)) {
                // Only a zero-length license file is removed; a non-empty one stays.
                if (Files.size(licenseFile) == 0) {
                    Files.deleteIfExists(licenseFile);
                }
            }
        } catch (final IOException fex) {
            // ignore
            getLogger().warn("Failed to delete license file: " + fex.getMessage());
        }

        // EVALUATION results only when no valid license file or stored license is found, so this
        // throws even after a successful write if a valid license already exists.
        if (checkLicenseFile() != LicenseStatus.EVALUATION) {
            throw new LicenseException(
                "The received evaluation license seems to be invalid.",
                "Please exit " + Product.getName() + " and retry. If that fails, please contact the support at " + Product.getSupportAddress() + "."
            );
        }
    }

    public final @NotNull LicenseActivator getLicenseResult(@Nullable LicenseStatus previousStatus) {
        // After ERROR, EVALUATION_EXPIRED or no known status, the activator gets no license;
        // otherwise it gets the stored file, whether or not it carries an activation key.
        final License license = previousStatus != null && previousStatus != LicenseStatus.ERROR && previousStatus != LicenseStatus.EVALUATION_EXPIRED
                                ? loadLicenseFile(false)
                                : null;

        return licenseClient.getActivator(license);
    }

    public final @NotNull Evaluator getEvaluator() {
        return evaluator;
    }

    public final void setEvaluator(final @NotNull Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    public final void sendRequest(final @NotNull UsageEvent event, final @NotNull Callback callback) {
        licenseClient.sendEvent(licenseParser, event, callback);
    }

    /**
     * Needs initClient first, since the task runs on the LicenseClient's executor.
     */
    public final void scheduleTask(final ActivationTask activationTask) {
        final LicenseInfo2 lv = createViewModel();

        // only professional licenses are checked
        if (lv.getType() != LicenseType.professional) {
            return;
        }

        {
            final LicenseCheckTask licenseCheckTask = new LicenseCheckTask(
                activationTask,
                this.licenseProvider,
                this.licenseClient,
                this
            );

            licenseClient.getExecutor().execute(() -> {
                licenseCheckTask.run();
            });
        }
    }

    public final @Nullable LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public void scheduleInitialCheck(@NotNull Executor executor) {
        // Runs once after initialDelay; each run decides whether and when the task runs again.
        DelayedTask.schedule(initialDelay, (DelayedTask task) ->
        executor.execute(() -> {
            final Boolean result = checkActivation(
                (String) emailSupplier.get(),
                fetchDelay
            );

            // null means there is no file license, or it is on-premise, so the check stops for
            // good.
            if (result == null) {
                return;
            }

            // true waits periodicDelay (24h by default); false retries after errorDelay (300 s by
            // default).
            task.setDelay(result
                 ? periodicDelay
                 : errorDelay
            );
            task.reschedule();
        }));
    }

    public void schedulePeriodicCheck(@NotNull Executor executor, @NotNull ActivationTask activationTask) {
        // The URL is read once; with none configured or stored, no periodic task is scheduled.
        final String url = this.readLicenseUrl();
        if (url == null) {
            return;
        }

        DelayedTask.schedulePeriodic(onPremiseDelay, () ->
        executor.execute(() -> {
            // Refreshes the license from the server, or from the local file, before the warning
            // check.
            this.getStatus();
            if (this.activeLicense == null || !this.activeLicense.isOnPremise()) {
                return;
            }

            // check whether we need to notify the user about an expiring "on-premise" license.
            final Date issuedAt;
            try {
                // A bad IssuedAt value skips the warning for this run.
                issuedAt = this.activeLicense.getProperties().getDate("IssuedAt", true);
            } catch (ResponseException e) {
                return;
            }

            // Days after issue before warning, 30 by default: issued 10 days ago returns here;
            // issued 45 days ago goes on to warn.
            final int requiredDays = Config.getInt("license.onPremise.issueAtWarning", 0, 100, 30);
            // Without an IssuedAt date the age test is skipped and the warning is shown.
            if (issuedAt != null) {
                final long daysSinceIssue = ChronoUnit.DAYS.between(issuedAt.toInstant(), new Date().toInstant());
                if (daysSinceIssue < requiredDays) {
                    // nothing to warn about
                    return;
                }
            }

            // notify user
            final Date validUntil = this.activeLicense.getValidUntil();
            // Without an end date there is nothing to show.
            if (validUntil == null) {
                return;
            }

            final Notification notification = new OnPremiseOutdatedNotification(
                this,
                "on-premise-license-outdated",
                null,
                "Your license certificate is outdated.",
                Severity.WARNING,
                null,
                true,
                activationTask,
                validUntil
            );
            notification.show();
        }));
    }

    public @NotNull List getAvailableLicenses() {
        return registry.getLicenses();
    }

    public final @NotNull KeyStore getKeyStore() {
        return keyStore;
    }

    private @NotNull LicenseStatus storeLicense(@NotNull License license, @Nullable String url) throws LicenseException {
        final Path path = licenseStore.getLicensePath();

        // Validation comes first, so no file is touched when the license is rejected; it also
        // records the active license when VALID.
        final LicenseStatus status = validateLicense(license);
        // validateLicense reports VALID_LIMITED as VALID, so both pass; a license that is expired
        // or invalid and has no activation key is checked against the store, and a valid stored
        // license also yields VALID.
        if (status != LicenseStatus.VALID) {
            throw new LicenseException("License file is not valid.", "The specified/retrieved license file is not valid.");
        }

        try {
            if (Files.exists(path)) {
                // The time stamp and the random part from createTempFile keep backup names
                // distinct.
                String replacementTime =
                    new SimpleDateFormat("yyMMdd-HHmmss")
                        .format(new Date());

                String filename = "license-replaced-";

                final Path target = StreamUtil.createTempFile(filename + replacementTime + "-", null, path.getParent());
                // createTempFile creates the file, so it is deleted to leave the name free for the
                // move.
                FileUtil.delete(target);

                FileUtil.move(path, target);

                final List<Path> replacedFiles = new ArrayList<>();
                for (final Path existingFile : Files.list(path.getParent()).toList()) {
                    if (existingFile.getFileName().toString().startsWith("license-replaced-")) {
                        replacedFiles.add(existingFile);
                    }
                }
                // Sorted newest first by modification time, so the oldest are at the end of the
                // list.
                replacedFiles.sort((o1, o2) -> -Long.compare(FileUtil.lastModified(o1), FileUtil.lastModified(o2)));

                // Only the three newest backups are kept; e.g. with five, the two oldest are
                // deleted.
                while (replacedFiles.size() > 3) {
                    final Path removed = replacedFiles.remove(replacedFiles.size() - 1);
                    FileUtil.delete(removed);
                }
            }

            try(OutputStream out = Files.newOutputStream(path)) {
                StreamUtil.copy(new ByteArrayInputStream(license.getBytes()), out);
            }

            {
                // Store URL or remove it.
                final Path urlPath = getUrlFilePath();

                // The URL file tracks the license source: present for licenses from an on-premise
                // server, removed for installed files.
                if (url != null) {
                    Files.writeString(urlPath, url);
                } else {
                    Files.deleteIfExists(urlPath);
                }
            }
        } catch (final IOException cause) {
            getLogger().error("Failed to write license file " + path, cause);
            // Any write failure, including backups and the URL file, becomes a LicenseException.
            throw new LicenseException("Failed to write the license file.", "Maybe you don't have the necessary permissions to write to '" + PathUtil.toDisplayString(path.getParent()) + "'?");
        }

        return status;
    }

    private @NotNull LicenseStatus validateLicense(@Nullable License license) {
        LicenseStatus licenseStatus = null;
        if (license != null) {
            licenseStatus = licenseStore.getStatus(license.getContent());
        }

        // A license with an activation key that is not VALID returns its status as is, without
        // falling back to other licenses or the evaluation.
        if (license != null && license.getContent().getActivationKey() != null
             && licenseStatus != LicenseStatus.VALID) {
            return licenseStatus;
        }

        // A deactivated license is never replaced by another license or by an evaluation.
        if (licenseStatus == LicenseStatus.DEACTIVATED) {
            return licenseStatus;
        }

        // A missing, expired or invalid license is replaced by whatever the store finds, if
        // anything.
        if (license == null
             || licenseStatus == LicenseStatus.EXPIRED
             || licenseStatus == LicenseStatus.INVALID) {
            Pair pair = licenseStore.findLicense(null);
            if (pair != null) {
                license = (License) pair.first;
                licenseStatus = (LicenseStatus) pair.second;
            }
        }

        // Valid license.
        if (license != null
            && (licenseStatus == LicenseStatus.VALID || licenseStatus == LicenseStatus.VALID_LIMITED)) {
            setLicense(license.getContent(), license, null);
            return LicenseStatus.VALID;
        }

        // Activate evaluation.
        final LicenseData evaluationData = readEvaluation();
        // Every other status with no evaluation file ends as NONE.
        if (evaluationData == null) {
            return LicenseStatus.NONE;
        }

        final Date activationDate = evaluationData.getActivationDate();

        final long now = System.currentTimeMillis();
        // The evaluation ends 7 days, 604,800,000 ms, after the activation date.
        final long validUntil = activationDate.getTime() + 7 * 24 * 60 * 60 * 1000; // 7 days.

        if (now > validUntil) { // Evaluation expired.
            return LicenseStatus.EVALUATION_EXPIRED;
        }

        // The deadline is 3 days after the evaluation ends; e.g. activated on day 0, it runs until
        // day 7 and the deadline is day 10.
        TimeUtil.registerDeadline(validUntil + 3 * 24 * 60 * 60 * 1000);

        final LicenseInfo3 licV = licenseStore.createEvaluationLicense(
            activationDate,
            new Date(validUntil)
        );
        setLicense(licV, null, evaluationData);

        return LicenseStatus.EVALUATION;
    }

    /**
     * Returns the URL of the on-premise license server, either the configured one or the one stored next to the license file.
     *
     * @return The URL, or <code>null</code> if none is configured or stored.
     */
    final @Nullable String readLicenseUrl() {
        // A configured URL always overrides the one stored in the ".url" file.
        final String forcedUrl = getOnPremiseUrl();
        if (forcedUrl != null) {
            return forcedUrl;
        }

        try {
            // The file content is returned as written by storeLicense.
            return Files.readString(getUrlFilePath());
        } catch (final NoSuchFileException nsf) {
            // A missing file just means no on-premise server was used, so it is not logged.
            return null;
        } catch (final IOException ex) {
            getLogger().error(ex.getMessage(), ex);
            return null;
        }
    }

    private Path getUrlFilePath() {
        final Path licensePath = licenseStore.getLicensePath();
        final String fileName = licensePath.getFileName().toString();

        // The URL file sits beside the license file with ".url" added, e.g. license file "x" gives
        // "x.url".
        return licensePath.getParent().resolve(fileName + ".url");
    }

    /**
     * Read existing activation request, or fetch a new one from activation server.
     *
     * @param activationEmail The Git email address.
     * @param maxAge Maximum time delay before a new activation request is fetched.
     * @return Whether there is a valid activation request or not.
     */
    private @Nullable Boolean checkActivation(@Nullable String activationEmail, final long maxAge) {
        // licenseFile is set only for validated file licenses, so evaluations and on-premise
        // licenses return null, which stops the scheduled check.
        if (licenseFile == null) {
            return null;
        }

        if (licenseFile.getContent().isOnPremise()) {
            return null;
        }

        final ActivationRequest activationClient = ActivationRequest.create(
            product,
            serverSettings.getVersion(),
            serverSettings.getPlatform(),
            registry,
            keyStore
        );

        final Path path = getActivationPath();

        boolean hasActivation = false;
        final boolean isCurrent;

        // load existing activation request
        try {
            final ActivationResponse activation = activationClient.loadLicense(path);
            final Date now = new Date();

            // Both tests are needed: the stored activation must not have expired and must be
            // younger than maxAge.
            hasActivation =
                activation != null
             && activation.getValidUntil().after(now);

            // With maxAge 24h, an activation made 30 hours ago is not current and triggers a new
            // fetch even if still valid.
            isCurrent =
                activation != null
             && activation.getActivationDate().getTime() > now.getTime() - maxAge;

            if (hasActivation && isCurrent) {
                return true;
            }
        } catch (final CertificateException cex) {
            // An unreadable or badly signed activation file is only logged and a fresh one is
            // fetched.
            getLogger().warn(cex.getMessage());
        }

        // fetch a new activation request.
        try {
            final byte[] bytes = activationClient.requestLicense(activationEmail, licenseFile).getRawData();
            // The new activation overwrites the "activation" file, so the next run finds it
            // current.
            Files.write(path, bytes);
            return true;
        } catch (final CertificateException | IOException cex) {
            getLogger().warn(cex.getMessage());
            // If fetching fails, a still valid but stale activation reports true, and none reports
            // false.
            return hasActivation;
        }
    }

    private @Nullable LicenseData readEvaluation() {
        try {
            final Path path = getEvaluationPath();
            final byte[] activation = Files.readAllBytes(path);
            // A missing file is normal before any evaluation; read or signature errors are logged
            // and also give null.
            return licenseParser.parseEvaluation(activation);
        } catch (final NoSuchFileException nsf) {
            return null;
        } catch (final IOException | CertificateException cex) {
            getLogger().warn(cex.getMessage());
            return null;
        }
    }

    private @NotNull Path getEvaluationPath() {
        return licenseStore.getDataDirectory().resolve("evaluation");
    }

    private @NotNull Path getActivationPath() {
        return licenseStore.getDataDirectory().resolve("activation");
    }

    /**
     * @return The configured URL of the on-premise license server, or <code>null</code> if none is configured.
     */
    private static @Nullable String getOnPremiseUrl() {
        // Read at each call, so a changed configuration takes effect without a restart.
        return Config.getString("opLicenseServer.url",
            (String)null
        );
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger("sc.license.activationManager");
    }
}
