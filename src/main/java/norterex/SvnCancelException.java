/*
 * Marks a canceled SVN command; message and cause pass to SvnException.
 */
package norterex;

public class SvnCancelException extends SvnException {
    public SvnCancelException(Throwable cause) {
        super(cause);
    }
}
