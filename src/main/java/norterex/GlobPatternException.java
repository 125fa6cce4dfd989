/*
 * Checked exception create raises for a glob it cannot translate.
 */
package norterex;

public class GlobPatternException extends Exception {
    public GlobPatternException(String message) {
        super(message);
    }
}
