/*
 * Declares no methods, so it adds nothing but a type.
 */
package norterex;

public interface SubmoduleHandler {
}
