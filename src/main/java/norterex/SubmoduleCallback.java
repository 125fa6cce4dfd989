/*
 * Declares no methods; implementing it only marks a type.
 */
package norterex;

public interface SubmoduleCallback {
}
