/*
 * Maps each lowercase merge option to its uppercase value through getValue; for example, squash
 * gives SQUASH.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public enum MergeMethod {
	merge("MERGE"),
	squash("SQUASH"),
	rebase("REBASE");

	private final String value;

	MergeMethod(@NotNull String value) {
		this.value = value;
	}

	public @NotNull String getValue() {
		return this.value;
	}

}
