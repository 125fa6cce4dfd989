/*
 * Builds a license activation request, sends it, and checks the signed reply against this machine.
 * create decodes the built-in verification key and pairs it with the product, version, build,
 * machine registry and extra info. requestLicense refuses to send anything when machine detection
 * failed; otherwise it posts the JSON from buildRequestJson to the "activate" URL and casts the
 * result to ActivationResponse. parseResponse validates a reply with the stored key: it requires
 * both dates and a matching machine, and it can shorten the validity period for simulation.
 * loadLicense runs a stored file through the same parseResponse checks.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

public class ActivationRequest extends ServerRequest {

    @NotNull
    private final String productName;
    @NotNull
    private final String majorVersion;
    private final int build;
    @NotNull
    private final Registry registry;
    @NotNull
    private final KeyStore additionalInfo;
    @NotNull
    private final VerificationKey publicKey;

    @NotNull
    public static VerificationKey loadPublicKey() {
        // Both halves of the verification key are embedded as encoded strings and decoded through
        // KeyDecoder. parseResponse later passes them to the reader as first and second, in that
        // order.
        return new VerificationKey(KeyDecoder.decode("9NM-WCtsV-1<EZ8-PNyrL-LDu<L-FsrGn-X5cTQ-VrTCw-YYzIq-l<SRX-Qaiv7-6Mfij-kffiP->4PJl-QRvff-6YZI5-gZQJg-2J7d6-CDPB9-BX1Il-GOtGb-jvJ>q-6RRln-NF6N>-oIa4C-GKS4b-gMI0Q-1I4mN-oegpy-wa>4x-YZonx->jglP-S>TsW-YxYNq-eBHuq-OdOqb-f<t<e-f2Ihs-LG>Wa-LSzF>-fK81O-MsDJT-upEXT-Nggd9-hliNU-OePFr-r>4m9-pmrhC-oioeG-8a6r5->b586-uxySb-OEtsG-9AuOt-QtPkR-DtXWP-05HD6-blZTr-CvbPH-HEm0p-sNuJJ-tkK5t-rvNNm-DhIY<-83ju5-84SGz-Kj9qI-Z8KCc-MfpuG-zc2eC-xla1V-lIOBk-mKFXP-D>PS3->RjzL-1OMbL-RqHgv-uPtAU-i9SjU-swrG0-uFhnG-HpDr8-SlR0<-CIWih-uXdqj-9bS2c-etjHW-XtDhv-C4ojr-M1eDe-o87DO-DJnyg-4AA0p-<q64y-beL>k-uawmb-cHS5S-ZHCwV-UTFzF-1WLdD-0dEZM-XjZ8Y-qGm>f-vVM1C-ranYb-7jjJy-U3LlW-Szkqr-QvCld-l30iN-EiIt4-Qahnj-9G7<Z-Cda3Q-xBXox-ev8TA-X>pbv-2Ylvl-wcNwB-D<QOC-SA874-hjtHf-0dHj<-oksDP-<>V8k-VaIWm-JXNsP-Z4xvi-QBjPq-hRot6-U5bJF-9a0rU-uiQ7l-rZuou-CSVE5-77d79-A6r3R"),
                KeyDecoder.decode("35-gJr8<-IAS3P-4GF<o-<0PWy-bApfx-eWZu6-6Zgxs-QZzuU-sgyzs-NyNqN-on>Qz-h4K0q-sD9tb-jW8Yj-9A<5W-Glsoo-uogTZ-kJWdG-T6p0W-L8>pg-Itw7v-hfAEI-YoZ3n-jqhKb-T9UyD-a5hzk-q<y3N-HYcSs-Ew1yF-KLbBp-sz0uH-OkLYR-X9aIC-kYrKp-nvIUp-nebqd-TuaAZ-cgBYl-Q5ASe-IkCO6-4JJNn-mMIUS-hXjKc-s6R84-s4MhY-EcMyj-skMXk-8RDWb-bbexm-HFFMz-HfHX6-uEvdb-VxcQ>-QdVSG-jrW80-9DMGW-THp4f-UfkK3-rObol-X5A>T-nH6iE-DpGgM-uOkhc-hvKPH-8hSCY-qw25k-Guhnc-8dULV"));
    }

    public static ActivationRequest create(@NotNull final String productName,
                                           @NotNull final String majorVersion, final int build,
                                           @NotNull final Registry registry,
                                           @NotNull final KeyStore additionalInfo) {
        // The key is decoded again on every create call. This is the only call to the private
        // constructor, so every instance gets the embedded key.
        final VerificationKey publicKey = loadPublicKey();

        return new ActivationRequest(productName, majorVersion, build, registry,
                additionalInfo, publicKey);
    }

    private ActivationRequest(@NotNull final String productName,
                              @NotNull final String majorVersion, final int build,
                              @NotNull final Registry registry,
                              @NotNull final KeyStore additionalInfo,
                              @NotNull final VerificationKey publicKey) {
        this.productName = productName;
        this.majorVersion = majorVersion;
        this.build = build;
        this.registry = registry;
        this.additionalInfo = additionalInfo;
        this.publicKey = publicKey;
    }

    @Override
    @NotNull
    protected ActivationResponse parseResponse(@NotNull final byte[] responseContent) throws ResponseException, CertificateException {
        // The response is parsed with the embedded key pair, and all later fields are read from
        // the resulting ResponseData.
        final SignedResponseReader reader = new SignedResponseReader(publicKey.first, publicKey.second, true);
        final ResponseData data = reader.read(new ByteArrayInputStream(responseContent));

        // The start time is read with getDateTime and the end with getDate. Either one can come
        // back null, which the next check rejects.
        final Date activationAt = data.getDateTime("ActivationAt");
        Date validUntil = data.getDate("ActivationUntil", true);

        // A reply missing either date is a ResponseException; loadLicense turns this into code
        // G01.
        if (activationAt == null || validUntil == null) {
            throw new ResponseException();
        }

        // simulates a validity period shortened by the configured number of days
        final int shorten = Config.getInt("activation.simulateValidUntilDecreaseDays", 0, 100, 0);
        if (shorten > 0) {
            // With shorten = 3, this subtracts 3 * 86,400,000 = 259,200,000 ms, which moves the
            // end three days earlier. The L suffix makes the product a long, so it cannot overflow
            // int.
            validUntil = new Date(validUntil.getTime() - (shorten * 86400000L));
        }

        // The license object is created before the machine check but only returned once that check
        // passes.
        final ActivationLicense activation = new ActivationLicense(activationAt, validUntil,
                responseContent);
        final String machineId = data.getRequiredString("MachineId");
        final String machineValue = data.getRequiredString("MachineValue");

        // A reply issued for a different machine ID or value is rejected with code A01 instead of
        // being returned.
        if (!matchesMachine(machineId, machineValue, registry)) {
            throw CertificateException.withCode("A01");
        }

        return activation;
    }

    @NotNull
    public ActivationResponse requestLicense(@Nullable final String email,
                                             @NotNull final License license) throws CertificateException {
        // This fails before any network call if the registry could not identify the machine.
        if (registry.getDetectionError() != null) {
            // machine ID detection failed
            throw CertificateException.of("Failed to detect a machine ID. Please contact us at "
                    + Product.getSupportAddress() + " and include information on your operating system.");
        }

        // The reply to the activation URL is cast straight to ActivationResponse.
        final ActivationResponse result = (ActivationResponse) post(LicenseParser.getUrl("activate"),
                buildRequestJson(email, license));

        return result;
    }

    @Nullable
    public ActivationResponse loadLicense(@NotNull final Path path) throws CertificateException {
        // A missing file returns null instead of throwing. NoSuchFileException must be caught
        // before IOException because it is a subclass; otherwise it would be wrapped like any
        // other I/O error. A reply that fails the response checks becomes code G01.
        try {
            final byte[] buffer = Files.readAllBytes(path);
            return this.parseResponse(buffer);
        } catch (final NoSuchFileException et) {
            // handled below
        } catch (final IOException et) {
            throw CertificateException.wrap(et);
        } catch (final ResponseException et) {
            throw CertificateException.withCode("G01");
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private String buildRequestJson(@Nullable final String email,
                                    @NotNull final License license) {
        try {
            // The request carries product, major version, build, operating system, hardware
            // hashes, email, license and, when present, additional data.
            final JSONObject request = new JSONObject();

            request.put("Product", this.productName);
            request.put("MajorVersion", this.majorVersion);
            request.put("Build", this.build);

            request.put("OperatingSystem", LicenseParser.getOperatingSystem());

            final JSONObject hardwareHashes = new JSONObject();

            // Each hash becomes a name-to-value entry. If two hashes share a name, the later one
            // overwrites the earlier because JSONObject is a map.
            for (final HardwareHash hash : this.registry.getHardwareHashes()) {
                hardwareHashes.put(hash.name,
                        hash.value);
            }

            request.put("HardwareHashes", hardwareHashes);
            request.put("Email", Strings.normalize(email));

            // The license bytes are Base64-encoded so they fit in a JSON string. The encoder
            // output is ASCII, so decoding it as UTF-8 is lossless.
            final String licenseBlob = new String(Base64.getEncoder()
                    .encode(license.getBytes()), StandardCharsets.UTF_8);
            request.put("License", licenseBlob);

            final JSONObject additionalData = new JSONObject();
            this.putAdditionalData(this.additionalInfo, additionalData);

            // AdditionalData is left out entirely when putAdditionalData added nothing.
            if (!additionalData.isEmpty()) {
                request.put("AdditionalData", additionalData);
            }

            final StringWriter sw = new StringWriter();
            // The JSON is written with two-space indentation into an in-memory writer.
            final IndentedJsonWriter jw = new IndentedJsonWriter("  ", sw);
            jw.write(request);

            return sw.toString();
        } catch (final IOException et) {
            // This method declares no checked exceptions, so a writer IOException is rethrown
            // wrapped in an unchecked exception.
            throw new IllegalTimestampException(et);
        }
    }
}
