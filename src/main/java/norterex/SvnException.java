package norterex;

/**
 * A failure of a command run on another version control system's repository.
 */
public class SvnException extends Exception {
    public SvnException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
