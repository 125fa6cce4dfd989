/*
 * Holds the product, version, build, registry, key store and email supplier given to create, and
 * builds the base JSON of licence server requests from them. Static helpers give the server URL,
 * the operating system string and licence ids with separators removed. parseEvaluation reads a
 * signed evaluation with the public key from ActivationRequest and checks it against this product
 * and machine before wrapping its bytes and date. Every failure there is raised as a
 * CertificateException with a code, so callers handle one exception type.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/**
 * The licence server's addresses, the requests sent to it and the signed evaluation it hands out.
 */
public final class LicenseParser {

    @NotNull
    public static LicenseParser create(@NotNull String product, @NotNull String version, int build, @NotNull Registry registry,
                                       @NotNull KeyStore keyStore, @NotNull Supplier emailSupplier) {
        return new LicenseParser(product, version, build, registry, keyStore, emailSupplier);
    }

    /**
     * @return the URL of an operation of the licence server, below {@code licensing.server.url}.
     */
    @NotNull
    public static URL getUrl(@NotNull String operation) throws CertificateException {
        // The base comes from the licensing.server.url setting, with a built-in default. buildUrl
        // adds a missing slash and appends the operation.
        return LicenseServerBase.buildUrl(Config.getString("licensing.server.url", "https://api.license-server.example/api/licenses/"), operation);
    }

    @NotNull
    public static String getOperatingSystem() {
        // Joined from the standard os.name, os.version and os.arch system properties, in the form
        // "name version (arch)".
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
    }

    @NotNull
    public static String normalizeId(@NotNull String licenseId) {
        // Removes every whitespace character and hyphen, so "AB12 - CD34" becomes "AB12CD34".
        return licenseId.replaceAll("[\\s-]", "");
    }

    @NotNull
    private final String product;
    @NotNull
    private final String version;
    private final int build;
    @NotNull
    private final Registry registry;
    @NotNull
    private final KeyStore keyStore;
    @NotNull
    private final Supplier emailSupplier;

    private LicenseParser(@NotNull String product, @NotNull String version, int build, @NotNull Registry registry,
                          @NotNull KeyStore keyStore, @NotNull Supplier emailSupplier) {
        this.product = product;
        this.version = version;
        this.build = build;
        this.registry = registry;
        this.keyStore = keyStore;
        this.emailSupplier = emailSupplier;
    }

    /**
     * Reads an evaluation, signed by the licence server for this machine.
     */
    @NotNull
    public LicenseData parseEvaluation(@NotNull byte[] bytes) throws CertificateException {
        final VerificationKey key = ActivationRequest.loadPublicKey();
        final Date evaluationAt;
        try {
            // The reader is created with true, the same setting LicenseStore.read uses for
            // licences that must verify.
            final ResponseData data = new SignedResponseReader(key.first, key.second, true).read(new ByteArrayInputStream(bytes));
            evaluationAt = data.getDateTime("EvaluationAt");
            // A missing EvaluationAt date and a different product both give E01. A
            // ResponseException while reading also becomes E01, so that code does not tell which
            // check failed.
            if (evaluationAt == null || !product.equals(data.getString("Product"))) {
                throw CertificateException.withCode("E01");
            }
            // The answer's machine id and value must match this registry, so an evaluation issued
            // for another machine gives E02.
            if (!ServerRequest.matchesMachine(data.getString("MachineId"), data.getString("MachineValue"), registry)) {
                throw CertificateException.withCode("E02");
            }
        } catch (ResponseException e) {
            throw CertificateException.withCode("E01");
        }

        // The result returns the very array it was given and the date checked above.
        return new LicenseData() {
            @NotNull
            @Override
            public Date getActivationDate() {
                return evaluationAt;
            }

            @NotNull
            @Override
            public byte[] getRawData() {
                return bytes;
            }
        };
    }

    /**
     * @return the fields every request to the licence server carries.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    JSONObject createRequest() throws IOException {
        // HardwareHashes is always present, as an empty object when the registry has none. Email
        // is the supplier's value passed through Strings.nullToEmpty. AdditionalData is left out
        // when the key store has no values.
        final JSONObject request = new JSONObject();
        request.put("Product", product);
        request.put("MajorVersion", version);
        request.put("Build", build);
        request.put("OperatingSystem", getOperatingSystem());

        final JSONObject hardwareHashes = new JSONObject();
        for (HardwareHash hash : registry.getHardwareHashes()) {
            // Each hash's name becomes a key, so a later hash with the same name replaces an
            // earlier one.
            hardwareHashes.put(hash.name, hash.value);
        }
        request.put("HardwareHashes", hardwareHashes);
        request.put("Email", Strings.nullToEmpty((String) emailSupplier.get()));

        final JSONObject additionalData = new JSONObject(keyStore.getValues());
        if (!additionalData.isEmpty()) {
            request.put("AdditionalData", additionalData);
        }
        return request;
    }
}
