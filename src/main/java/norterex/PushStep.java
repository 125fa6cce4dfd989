/*
 * Hands out the locked repository roots of the PushConfiguration it holds, which is an empty set
 * when none were given.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class PushStep {

	private final PushConfiguration configuration;

	PushStep( @NotNull PushConfiguration configuration, @NotNull TaskExecutor executor ) {
		this.configuration = configuration;
	}

	@NotNull
	Set getLockedRoots() {
		return configuration.getLockedRoots();
	}
}
