/*
 * Holds an immutable pair: whether a line is split, and an optional comment that may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class LineInfo {
	
	public final boolean split;

	@Nullable
	public final String comment;

	public LineInfo(boolean split, @Nullable String comment) {
		this.split = split;
		this.comment = comment;
	}

}
