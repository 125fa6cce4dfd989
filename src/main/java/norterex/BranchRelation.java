package norterex;

/**
 * Where a branch stands against another one.
 */
public enum BranchRelation {
	equal,
	ahead,
	behind,
	diverged
}
