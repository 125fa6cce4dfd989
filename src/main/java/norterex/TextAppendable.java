/*
 * Declares no methods; implementing it adds no behaviour to a class.
 */
package norterex;

public interface TextAppendable {
}
