/*
 * Declares no members, so an implementing class has nothing to add.
 */
package norterex;

public interface RenderMetrics {
}
