/*
 * Marks an SVN conflict; message and cause pass to SvnException unchanged.
 */
package norterex;

public class SvnConflictException extends SvnException {
    public SvnConflictException(Throwable cause) {
        super(cause);
    }
}
