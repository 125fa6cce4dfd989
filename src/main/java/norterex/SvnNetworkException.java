/*
 * Marks an SVN network failure; message and cause pass to SvnException.
 */
package norterex;

public class SvnNetworkException extends SvnException {
    public SvnNetworkException(Throwable cause) {
        super(cause);
    }
}
