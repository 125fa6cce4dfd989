/*
 * License source around details supplied from outside and built through create. getLicense returns
 * those details as given, and getEvaluation always returns null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The licence of the program that the Investigate window runs in.
 */
public final class ExternalLicenseSource extends LicenseSource {

  private final LicenseDetails license;

  private ExternalLicenseSource(@NotNull LicenseDetails license) {
    this.license = license;
  }

  @NotNull
  public static ExternalLicenseSource create(@NotNull LicenseDetails license) {
    return new ExternalLicenseSource(license);
  }

  @NotNull
  @Override
  public LicenseDetails getLicense() {
    return license;
  }

  @Nullable
  @Override
  public LicenseDetails getEvaluation() {
    return null;
  }
}
