/*
 * Reads and writes a signed licence and a signed evaluation, kept as UTF-8 text under two keys of
 * a settings store. Every read verifies the signature again with the key from
 * ActivationRequest.loadPublicKey. It then checks that the type matches the slot asked for and
 * that the licence is valid now, and wraps the result as a title and description for display.
 * store verifies first and picks the slot from the licence's own type.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A licence and an evaluation kept in the secure store under keys of their own. Only a signed licence whose
 * signature verifies with the embedded key and that is still valid counts.
 */
public final class StoredLicenseSource extends LicenseSource {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.investigate.license");

  private final RepositorySpec store;
  private final String licenseKey;
  private final String evaluationKey;

  private StoredLicenseSource(@NotNull RepositorySpec store, @NotNull String licenseKey, @NotNull String evaluationKey) {
    this.store = store;
    this.licenseKey = licenseKey;
    this.evaluationKey = evaluationKey;
  }

  @NotNull
  public static StoredLicenseSource create(@NotNull RepositorySpec store, @NotNull String licenseKey, @NotNull String evaluationKey) {
    return new StoredLicenseSource(store, licenseKey, evaluationKey);
  }

  @Nullable
  @Override
  public LicenseDetails getLicense() {
    return read(licenseKey, false);
  }

  @Nullable
  @Override
  public LicenseDetails getEvaluation() {
    return read(evaluationKey, true);
  }

  /**
   * @return the stored licence, for renewing it
   */
  @Nullable
  String getStoredLicense() {
    final RepositorySpec.Entry entry = store.getEntry(licenseKey);
    return entry != null ? entry.getValue() : null;
  }

  /**
   * Stores a signed licence or evaluation under its key, if its signature verifies.
   *
   * @return whether it was stored
   */
  boolean store(@NotNull byte[] signed) {
    final LicenseInfo3 license = verify(signed);
    // The slot comes from the signed content, not from the caller: an evaluation goes under
    // evaluationKey and any other type under licenseKey. A failed verification or a missing entry
    // returns false without writing.
    final RepositorySpec.Entry entry = license != null ? store.getEntry(license.getType() == LicenseType.evaluation ? evaluationKey : licenseKey) : null;
    if (entry == null) {
      return false;
    }
    entry.setValue(new String(signed, StandardCharsets.UTF_8));
    store.commit(entry);
    return true;
  }

  @Nullable
  private LicenseDetails read(@NotNull String key, boolean evaluation) {
    final RepositorySpec.Entry entry = store.getEntry(key);
    final String value = entry != null ? entry.getValue() : null;
    final LicenseInfo3 license = value != null ? verify(value.getBytes(StandardCharsets.UTF_8)) : null;
    // A licence in the wrong slot is rejected too; for example, an evaluation found under
    // licenseKey makes getLicense return null.
    if (license == null || (license.getType() == LicenseType.evaluation) != evaluation || !LicenseStore.isValidAt(license, new Date())) {
      return null;
    }
    return new LicenseDetails() {
      @Override
      public String getTitle() {
        // The type's text alone when there is no company; otherwise the company is appended in
        // parentheses.
        return license.getType() + (license.getCompany() != null ? " (" + license.getCompany() + ")" : "");
      }

      @Override
      public String getDescription() {
        return license.getValidUntil() != null ? "Valid until " + DateFormats.dateFormat.format(license.getValidUntil()) : null;
      }
    };
  }

  @Nullable
  private static LicenseInfo3 verify(@NotNull byte[] signed) {
    final VerificationKey key = ActivationRequest.loadPublicKey();
    try {
      // These two failures become a logged warning and null, so callers see them only as a missing
      // licence.
      return LicenseInfo3.parse(new SignedResponseReader(key.first, key.second, true).read(new ByteArrayInputStream(signed)), null);
    }
    catch (ResponseException | CertificateException e) {
      LOG.warn("A stored licence does not verify: " + e.getMessage());
      return null;
    }
  }
}
