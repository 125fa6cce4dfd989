package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A target to open, with the path in it.
 */
public interface OpenTarget {

	@NotNull
	Target getTarget();

	/**
	 * The path within the target.
	 */
	@NotNull
	FilePathSpec getPathSpec();
}
