package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A ref's target to open; its type tells whether it can be opened.
 */
public interface RefOpenTarget extends OpenTarget {

	@NotNull
	RefType getType();
}
