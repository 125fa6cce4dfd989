package norterex;

/**
 * Whether the unstaged or the staged side of a work tree has changes, or waits for some.
 */
public enum Mode {
	/**
	 * CLEAN has no changes, PENDING waits for some, DIRTY has changes.
	 */
	CLEAN, PENDING, DIRTY
}
