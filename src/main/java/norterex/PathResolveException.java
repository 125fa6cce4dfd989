/*
 * A checked exception that carries only a message, with no cause attached.
 */
package norterex;

public class PathResolveException extends Exception {

  public PathResolveException(String message) {
    super(message);
  }
}
