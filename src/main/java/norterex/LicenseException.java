/*
 * Checked exception that carries a message plus a separate detail string, both exposed as public
 * final fields.
 */
package norterex;

public class LicenseException extends Exception {

    public final String message;
    public final String detail;

    public LicenseException(final String message, final String detail) {
        super(message);
        this.message = message;
        this.detail = detail;
    }
}
