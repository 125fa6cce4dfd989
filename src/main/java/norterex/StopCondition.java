/*
 * Lets running work poll isStopped to learn whether it should end.
 */
package norterex;

public interface StopCondition {

  boolean isStopped();
}
