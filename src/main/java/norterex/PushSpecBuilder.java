/*
 * Collects refspecs that push each added branch to its own full name on the remote, e.g.
 * refs/heads/main:refs/heads/main, and copies them into a PushSpec.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class PushSpecBuilder {

	private final List<String> refspecs = new ArrayList<>();

	void addBranch( @NotNull Ref2 branch ) {
		refspecs.add( branch.getFullName() + ":" + branch.getFullName() );
	}

	@NotNull
	PushSpec build( boolean followTags ) {
		return new PushSpec( List.copyOf( refspecs ), followTags );
	}
}
