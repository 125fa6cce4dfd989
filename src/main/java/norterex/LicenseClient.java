/*
 * Sends licence requests as JSON to one server address and turns the answers back into objects.
 * All network work runs on the injected executor. Refresh, activate and deactivate wrap the
 * licence's bytes under an operation name through createRequest. sendEvent instead starts from the
 * parser's common request fields. Every request goes through post, which builds the URL, writes
 * the JSON and hands the response bytes to a per-call ResponseParser. Licence answers are read by
 * the shared LicenseStore, which records them as verified only after a signature-checking read.
 */
package norterex;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.net.URI;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Talks to the licence server at {@code licenseServerUrl}: refreshes a licence, activates or loads one, sends usage events.
 */
public final class LicenseClient {

    private static final Logger log = LoggerFactory.getLogger("sc.license.client");

    @NotNull
    private final String url;
    @NotNull
    private final LicenseStore licenseStore;
    @NotNull
    private final Executor executor;

    public LicenseClient(@NotNull String url, @NotNull LicenseStore licenseStore, LicenseProvider licenseProvider, ErrorReporter errorReporter,
                         @NotNull Executor executor, EventListener eventListener) {
        this.url = url;
        this.licenseStore = licenseStore;
        this.executor = executor;
    }

    @NotNull
    public Executor getExecutor() {
        return executor;
    }

    /**
     * On success the consumer gets the server's licence. On a CertificateException only a warning
     * is logged and the consumer is not called, so callers must not wait on it.
     */
    public void fetchLicense(@NotNull Consumer<License> consumer, @NotNull License license) {
        executor.execute(() -> {
            try {
                consumer.accept(requestLicense("refresh", license));
            } catch (CertificateException e) {
                log.warn("Failed to refresh the license: " + e.getMessage());
            }
        });
    }

    @NotNull
    public LicenseActivator getActivator(@Nullable License license) {
        // Each call makes a new Activator bound to the given licence. With a null licence it
        // reports itself disabled, and activate or deactivate fail their precondition.
        return new Activator(license);
    }

    /**
     * The answer's bytes are passed through unchanged and dropped. The callback runs in finally,
     * so it fires whether creating or posting the request worked or failed.
     */
    public void sendEvent(@NotNull LicenseParser parser, @NotNull UsageEvent event, @NotNull Callback callback) {
        executor.execute(() -> {
            try {
                @SuppressWarnings("unchecked")
                final JSONObject request = parser.createRequest();
                // The parser supplies the product, build, hardware and email fields; only the
                // event name is added here.
                request.put("Event", event.name);
                post(request, bytes -> bytes);
            } catch (IOException | CertificateException e) {
                log.warn("Failed to send the usage event: " + e.getMessage());
            } finally {
                callback.complete();
            }
        });
    }

    /**
     * Sends the licence to the server and returns the licence it answers with, whose signature must verify.
     */
    @NotNull
    License requestLicense(@NotNull String operation, @NotNull License license) throws CertificateException {
        // The response goes through LicenseStore.read, so a licence whose signature does not
        // verify is not returned. An IOException there is rethrown as a ResponseException.
        return (License) post(createRequest(operation, license), bytes -> {
            try {
                return licenseStore.read(new ByteSource(bytes));
            } catch (IOException e) {
                throw new ResponseException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private static JSONObject createRequest(@NotNull String operation, @NotNull License license) {
        // The request holds just two fields, for example {Operation: refresh, License: <standard
        // Base64 of the licence bytes>}.
        final JSONObject request = new JSONObject();
        request.put("Operation", operation);
        request.put("License", Base64.getEncoder().encodeToString(license.getBytes()));
        return request;
    }

    private Object post(@NotNull JSONObject request, @NotNull ResponseParser parser) throws CertificateException {
        final URL target;
        final StringWriter json = new StringWriter();
        // Building the URL and writing the JSON share one catch. A malformed address
        // (IllegalArgumentException from URI.create, or MalformedURLException from toURL) and a
        // write failure all surface as the same invalid-URL CertificateException.
        try {
            target = URI.create(url).toURL();
            // The JSON is indented with two spaces and written to a string before any connection
            // is made.
            new IndentedJsonWriter("  ", json).write(request);
        } catch (IOException | IllegalArgumentException e) {
            throw CertificateException.of("Invalid license server URL '" + url + "'.");
        }

        // The anonymous ServerRequest delegates parsing to the per-call parser, so one HTTP path
        // serves both licence answers and answers that are ignored.
        return new ServerRequest() {
            @NotNull
            @Override
            protected Object parseResponse(@NotNull byte[] responseContent) throws ResponseException, CertificateException {
                return parser.parse(responseContent);
            }
        }.post(target, json.toString());
    }

    /**
     * Turns the raw response body into the call's result. The identity lambda bytes -> bytes is
     * used where the answer is not needed.
     */
    private interface ResponseParser {
        Object parse(byte[] bytes) throws ResponseException, CertificateException;
    }

    private final class Activator implements LicenseActivator {
        @Nullable
        private final License license;

        private Activator(@Nullable License license) {
            this.license = license;
        }

        @Override
        public boolean isEnabled() {
            return license != null;
        }

        @Override
        public void activate(@NotNull ActivationTarget target, @NotNull Callback callback) {
            // Checked before scheduling, so a disabled activator fails in the caller's thread
            // rather than on the executor.
            Preconditions.check(license != null);
            executor.execute(() -> {
                try {
                    // The target only receives a licence the store has verified. On failure it
                    // keeps whatever licence it had.
                    target.setLicense(requestLicense("activate", license));
                } catch (CertificateException e) {
                    log.warn("Failed to activate the license: " + e.getMessage());
                } finally {
                    callback.complete();
                }
            });
        }

        @Override
        public void deactivate(@NotNull ActivationTarget target) {
            Preconditions.check(license != null);
            // The target's licence is cleared only after the server accepted the request. There is
            // no callback, so the caller is not told when this ends.
            executor.execute(() -> {
                try {
                    post(createRequest("deactivate", license), bytes -> bytes);
                    target.setLicense(null);
                } catch (CertificateException e) {
                    log.warn("Failed to deactivate the license: " + e.getMessage());
                }
            });
        }

        @Override
        public void load(@NotNull Path file, @NotNull ActivationTarget target, @NotNull Callback callback) {
            executor.execute(() -> {
                try {
                    // parseLicense also returns files whose signature fails. The status check
                    // below is what keeps those out, because they come back INVALID.
                    final License loaded = licenseStore.parseLicense(new LicenseFileReader(file));
                    final LicenseStatus status = licenseStore.getStatus(loaded.getContent());
                    // Only VALID and VALID_LIMITED are applied; evaluation, expired and every
                    // other state is logged and ignored.
                    if (status == LicenseStatus.VALID || status == LicenseStatus.VALID_LIMITED) {
                        target.setLicense(loaded);
                    } else {
                        log.warn("The license file " + file + " is not valid: " + status);
                    }
                } catch (IOException | ResponseException e) {
                    log.warn("Failed to load the license file " + file + ": " + e.getMessage());
                } finally {
                    callback.complete();
                }
            });
        }
    }
}
