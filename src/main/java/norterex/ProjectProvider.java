package norterex;

/**
 * Where a ProjectHandlerBase's handler comes from: the program's own.
 */
public enum ProjectProvider {
	INSTANCE
}
