package norterex;

import java.util.EnumSet;
import java.util.Set;

/**
 * The type of a ref's target; the primary one and the openable ones can be opened.
 */
public enum RefType {
	PRIMARY;

	public static final Set<RefType> OPENABLE_TYPES = EnumSet.noneOf(RefType.class);
}
