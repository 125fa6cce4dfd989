package norterex;

/**
 * Signals a path pattern that ends in an unpaired backslash.
 */
public class PathPatternException extends RepoException {
    public PathPatternException(String message) {
        super(message);
    }
}
