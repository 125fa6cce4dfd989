/*
 * Declares no members, so implementing it adds no methods to a type.
 */
package norterex;

public interface Evaluator {
}
