/*
 * Callback with a single method that receives a token string.
 */
package norterex;

public interface TokenConsumer {
	void onTokenGenerated(String token);
}
