package norterex;

/**
 * The JGit fork's "illegal argument" exception; JGit itself throws none. It lives here, as classes defined in the
 * packages of the signed JGit jar fail to load.
 */
public class JGitIllegalArgumentException extends IllegalArgumentException {
}
