/*
 * Supplies a branch, as a Ref2, through getBranch.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface FeatureBranchSource {

	@NotNull
	Ref2 getBranch();
}
