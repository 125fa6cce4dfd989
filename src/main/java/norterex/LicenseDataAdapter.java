/*
 * Presents a LicenseInfo2 as LicenseDetails, using its type name as the title and passing its
 * description through; either may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class LicenseDataAdapter implements LicenseDetails {
  final LicenseInfo2 license;

  LicenseDataAdapter(LicenseInfo2 license) {
    this.license = license;
  }

  @Nullable
  @Override
  public String getTitle() {
    return license.getTypeName();
  }

  @Nullable
  @Override
  public String getDescription() {
    return license.getDescription();
  }
}
