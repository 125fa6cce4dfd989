/*
 * The states a licence can be judged to be in; LicenseStore.getStatus returns some of them.
 */
package norterex;

public enum LicenseStatus {
    VALID,
    VALID_LIMITED,
    EVALUATION,
    EVALUATION_EXPIRED,
    EXPIRED,
    INVALID,
    DEACTIVATED,
    ERROR,
    NONE
}
