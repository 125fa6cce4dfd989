package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The pushes of one step and the repository roots they keep other operations from.
 */
final class PushConfiguration {

	private final Set lockedRoots;
	private final List<PushTarget> targets = new ArrayList<>();

	PushConfiguration( @Nullable Set lockedRoots ) {
		this.lockedRoots = lockedRoots != null ? lockedRoots : Collections.emptySet();
	}

	void add( @NotNull PushTarget target ) {
		targets.add( target );
	}

	@NotNull
	Set getLockedRoots() {
		return lockedRoots;
	}
}
