/*
 * An interface with no members, so implementing it requires nothing and adds no behavior.
 */
package norterex;

public interface CommitIndex {
}
