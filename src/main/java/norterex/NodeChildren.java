package norterex;

/**
 * The child nodes of a {@link TreeNode2}.
 */
public interface NodeChildren extends Iterable<TreeNode2> {
}
