/*
 * Receives a generated token, which the settings panel puts into its field.
 */
package norterex;

public interface TokenCallback {
    void onTokenReceived(final String token);
}
