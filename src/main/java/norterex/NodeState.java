package norterex;

/**
 * What a view of the repository window has selected, for the actions on it.
 */
public interface NodeState {
}
