package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The builds asked for a pull request: those of its head branch that ran for its head commit.
 */
public final class RefRequest {
	@NotNull
	private final Ref2 ref;
	@NotNull
	private final ObjectKey key;

	public RefRequest(@NotNull Ref2 ref, @NotNull ObjectKey key) {
		this.ref = ref;
		this.key = key;
	}

	@NotNull
	public Ref2 getRef() {
		return ref;
	}

	@NotNull
	public ObjectKey getKey() {
		return key;
	}
}
