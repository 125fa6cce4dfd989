/*
 * Adds no members; implementing it means implementing ProcessContext alone.
 */
package norterex;

public interface WindowContainer extends ProcessContext {
}
