package norterex;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The GitHub Actions workflows whose runs a repository shows: those named by {@code github.workflow} in its Git
 * configuration (one value each), all without one.
 */
final class RunConfig {
	@NotNull
	private final Set<String> workflows;

	private RunConfig(@NotNull Set<String> workflows) {
		this.workflows = workflows;
	}

	@NotNull
	static RunConfig create(@NotNull Config2 config) {
		return new RunConfig(Set.copyOf(Arrays.asList(config.getStringList("github", null, "workflow"))));
	}

	boolean accepts(@NotNull String workflow) {
		return workflows.isEmpty() || workflows.contains(workflow);
	}
}
