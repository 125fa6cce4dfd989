/*
 * A checked exception without a message or fields of its own.
 */
package norterex;

public class LoadException extends Exception {
}
