/*
 * Declares a public interface that has no members at all.
 */
package norterex;

public interface LabelOptions {
}
