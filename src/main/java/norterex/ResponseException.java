/*
 * Checked exception for response errors, optionally wrapping a cause.
 */
package norterex;

public class ResponseException extends Exception {
    public ResponseException() {
    }

    public ResponseException(Exception cause) {
        super(cause);
    }
}
