package norterex;

/**
 * A hosted pull request.
 */
public interface HostedRef {
}
