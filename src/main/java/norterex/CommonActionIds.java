/*
 * String ids of the license actions, shared so that callers match them by constant.
 */
package norterex;

public final class CommonActionIds {

  public static final String LICENSE = "license";
  public static final String LICENSE_AGREEMENT = "licenseAgreement";

  private CommonActionIds() {
  }
}
