package norterex;

/**
 * The hosting service a ProjectHandlerBase refreshes from.
 */
public enum ProjectKind {
	GITHUB
}
