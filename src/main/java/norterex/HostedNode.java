package norterex;

/**
 * A comment on a hosted pull request.
 */
public interface HostedNode {
}
