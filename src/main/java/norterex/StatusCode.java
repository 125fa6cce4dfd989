package norterex;

/**
 * The three outcomes: initialized, not initialized, or a URL mismatch.
 */
public enum StatusCode {
   INITIALIZED,
   NOT_INITIALIZED,
   URL_MISMATCH
}
