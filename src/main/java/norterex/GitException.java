package norterex;

/**
 * A git command run for a repository has failed.
 */
public class GitException extends SvnException {
    public GitException(Throwable cause) {
        super(cause);
    }
}
