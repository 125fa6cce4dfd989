/*
 * A type with one method, getType, returning a LicenseType.
 */
package norterex;

public interface AccountStore {

    LicenseType getType();
}
