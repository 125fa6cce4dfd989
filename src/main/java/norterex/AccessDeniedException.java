/*
 * A CertificateException for refused access, built from a message alone.
 */
package norterex;

public class AccessDeniedException extends CertificateException {

    public AccessDeniedException(String message) {
        super(message, null);
    }
}
