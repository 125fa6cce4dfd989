package norterex;

/**
 * How a push may overwrite the remote branch.
 */
public enum ForceMode {
	none,
	withLease,
	force
}
