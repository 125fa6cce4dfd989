/*
 * Declares no methods; it is only a type for classes to implement.
 */
package norterex;

public interface ItemConsumer {
}
