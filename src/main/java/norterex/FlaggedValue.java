/*
 * Pairs a string with a boolean flag; equality needs the same class, equal strings and equal
 * flags.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class FlaggedValue {

	public FlaggedValue(@NotNull String value, boolean flag) {

		this.value = value;
		this.flag = flag;
	}

	@Override
	public int hashCode() {
		// Hashes only the string, which stays consistent with equals because equal objects share
		// it.
		return value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null || obj.getClass() != getClass()) {
			return false;

		} else {
			var that = (FlaggedValue) obj;
			return Objects.equals(this.value, that.value) && this.flag == that.flag;
		}
	}

	@Override
	public String toString() {
		return "'" + value + "'";
	}

	@NotNull
	public final String value;

	public final boolean flag;
}
