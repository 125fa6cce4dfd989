/*
 * Response error subtype, created without a cause.
 */
package norterex;

public class ResponseFormatException extends ResponseException {
}
