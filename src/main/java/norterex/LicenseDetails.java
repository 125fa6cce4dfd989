package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A licence as a licence view shows it.
 */
public interface LicenseDetails {

  @Nullable
  String getTitle();

  @Nullable
  String getDescription();
}
