package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path of a work tree bound to the callback that waits for it.
 */
final class Binding {
	@NotNull
	final FilePathSpec pathSpec;
	@NotNull
	final WorkTree root;
	@Nullable
	private final Callback callback;

	Binding(@NotNull FilePathSpec pathSpec, @NotNull WorkTree root, @Nullable Callback callback) {
		this.pathSpec = pathSpec;
		this.root = root;
		this.callback = callback;
	}

	@Nullable
	Callback getCallback() {
		return callback;
	}
}
