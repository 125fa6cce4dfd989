/*
 * Error for local changes blocking an action; the action name completes the advice.
 */
package norterex;

public class LocalChangesException extends RepoException {

    public LocalChangesException(String what) {
        super("The working tree contains local changes.",
                "Commit or stash local changes before " + what + ".");
    }
}
