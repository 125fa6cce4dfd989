/*
 * Parses licence bytes with the public key from ActivationRequest. It keeps an identity set of the
 * licence contents that passed a verifying read or were created here as evaluations. getStatus
 * consults that set first, so a content object can be valid only if this same store instance
 * produced it; an equal object parsed elsewhere is INVALID. The file helpers read one path or scan
 * the licence directory, turning missing or unreadable files into null.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the licence files and tells their status; only contents whose signature verified with the embedded key
 * (or evaluations created here) can be valid.
 */
public final class LicenseStore {

    private static final Logger log = LoggerFactory.getLogger("sc.license.store");

    @NotNull
    private final Path licensePath;
    @NotNull
    private final Path fallbackLicensePath;
    @NotNull
    private final Path dataDirectory;
    @NotNull
    private final VerificationKey key = ActivationRequest.loadPublicKey();
    /**
     * Identity-based and synchronized because reads also happen on background executors. Nothing
     * is removed, so the set grows with every verified read.
     */
    private final Set<LicenseInfo3> verified = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    public LicenseStore(@NotNull Path licensePath, @NotNull Path fallbackLicensePath, @NotNull Path dataDirectory) {
        this.licensePath = licensePath;
        this.fallbackLicensePath = fallbackLicensePath;
        this.dataDirectory = dataDirectory;
    }

    public static boolean isValidAt(@NotNull LicenseInfo3 license, @NotNull Date date) {
        final Date validUntil = license.getValidUntil();
        // A missing end date means no expiry. The end date itself still counts as valid: a date
        // equal to validUntil gives true, one millisecond later gives false.
        return validUntil == null || !date.after(validUntil);
    }

    /**
     * Reads a licence whose signature must verify.
     */
    @NotNull
    public License read(@NotNull ByteSource source) throws IOException, ResponseException, CertificateException {
        final byte[] bytes = source.getBytes();
        final ResponseData data = new SignedResponseReader(key.first, key.second, true).read(new ByteArrayInputStream(bytes));
        final License license = new License(bytes, LicenseInfo3.parse(data, null));
        // Added only after parsing succeeded, so a failed read leaves nothing in the set.
        verified.add(license.getContent());
        return license;
    }

    /**
     * Reads a licence file; one whose signature does not verify is returned too, its status being INVALID.
     */
    @NotNull
    public License parseLicense(@NotNull LicenseFileReader reader) throws IOException, ResponseException {
        try {
            return read(reader);
        } catch (CertificateException e) {
            log.warn(e.getMessage());
        }

        try {
            // The second pass uses false and does not add the result to the set, so getStatus
            // reports such a licence as INVALID.
            final ResponseData data = new SignedResponseReader(key.first, key.second, false).read(new ByteArrayInputStream(reader.getBytes()));
            return new License(reader.getBytes(), LicenseInfo3.parse(data, null));
        } catch (CertificateException e) {
            // A certificate failure here means the file cannot be parsed at all; it is reported as
            // a ResponseException.
            throw new ResponseException(e);
        }
    }

    @Nullable
    public License readLicense(@NotNull Path path) {
        try {
            return parseLicense(new LicenseFileReader(path));
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException | ResponseException e) {
            log.warn("Failed to read license file " + path + ": " + e.getMessage());
            return null;
        }
    }

    @NotNull
    public String toText(@NotNull License license) {
        return new String(license.getBytes(), StandardCharsets.UTF_8);
    }

    @NotNull
    public LicenseStatus getStatus(@NotNull LicenseInfo3 license) {
        // Checked before any date, so an unverified licence is INVALID even when its dates are
        // current.
        if (!verified.contains(license)) {
            return LicenseStatus.INVALID;
        }

        final Date now = new Date();
        // Evaluations are judged only by their end date and never reach VALID.
        if (license.getType() == LicenseType.evaluation) {
            return isValidAt(license, now) ? LicenseStatus.EVALUATION : LicenseStatus.EVALUATION_EXPIRED;
        }

        if (!isValidAt(license, now)) {
            return LicenseStatus.EXPIRED;
        }

        // On-premise licences also need an OnPremiseUntil date that has not passed. A null date
        // counts as expired, and an unreadable one as invalid.
        if (license.isOnPremise()) {
            try {
                final Date onPremiseUntil = license.getProperties().getDate("OnPremiseUntil", true);
                if (onPremiseUntil == null || now.after(onPremiseUntil)) {
                    return LicenseStatus.EXPIRED;
                }
            } catch (ResponseException e) {
                return LicenseStatus.INVALID;
            }
        }

        // Hobby licences get VALID_LIMITED; professional and non-commercial ones get VALID.
        return license.getType() == LicenseType.hobby ? LicenseStatus.VALID_LIMITED : LicenseStatus.VALID;
    }

    /**
     * Looks for another valid licence file in the licence directory.
     *
     * @param except a file to skip, if any
     * @return the licence and its status, or <code>null</code> if there is none
     */
    @Nullable
    public Pair<License, LicenseStatus> findLicense(@Nullable Path except) {
        final List<Path> files;
        try {
            // The directory listed is the parent of the absolute licence path. If it cannot be
            // listed, there is no result.
            files = StreamUtil.listDirectory(getLicenseDirectory());
        } catch (IOException e) {
            return null;
        }

        for (Path file : files) {
            // Skips the given file, the main licence path, names not starting with "license" and
            // anything that is not a regular file.
            if (file.equals(except) || file.equals(licensePath) || !file.getFileName().toString().startsWith("license")
                || !Files.isRegularFile(file)) {
                continue;
            }

            final License license = readLicense(file);
            if (license == null) {
                continue;
            }

            final LicenseStatus status = getStatus(license.getContent());
            // The first valid file in listing order wins; unreadable, invalid or expired ones are
            // passed over.
            if (status == LicenseStatus.VALID || status == LicenseStatus.VALID_LIMITED) {
                return new Pair<>(license, status);
            }
        }
        return null;
    }

    @NotNull
    public LicenseInfo3 createEvaluationLicense(@NotNull Date activationDate, @NotNull Date validUntil) {
        final LicenseInfo3 license = LicenseInfo3.createEvaluation(activationDate, validUntil);
        // Evaluations made here need no signature; they are marked verified by being added to the
        // set directly.
        verified.add(license);
        return license;
    }

    @NotNull
    public Path getLicensePath() {
        return licensePath;
    }

    @NotNull
    public Path getFallbackLicensePath() {
        return fallbackLicensePath;
    }

    @NotNull
    public Path getLicenseDirectory() {
        // Taken from the absolute path, so a bare relative file name still has a parent.
        return licensePath.toAbsolutePath().getParent();
    }

    @NotNull
    public Path getDataDirectory() {
        return dataDirectory;
    }
}
