/*
 * Appends search qualifiers to a query string. ofBaseAndHead checks the refs up front and returns
 * an appender that writes " base:<name>" only when a base is given, then " head:<name>". For
 * example, refs named main and feature give " base:main head:feature".
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface QueryStringAppender {
	
	public void appendQueryString(@NotNull final StringBuilder sb);
	
	public static QueryStringAppender ofBaseAndHead(@Nullable final Ref2 base, @NotNull final Ref2 head) {
		if (base != null) {
			Preconditions.check(base.isValid());
		}
		Preconditions.check(head.isValid());
		
		return sb -> {
			if (base != null) {
				sb.append(" base:").append(base.getName());
			}
			sb.append(" head:").append(head.getName());
		};
	}
	
}
