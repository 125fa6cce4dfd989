/*
 * A marker interface that declares no members.
 */
package norterex;

public interface OrderingRules {
}
