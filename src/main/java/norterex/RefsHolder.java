package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The refs of a repository as last read; steps that change them read them anew.
 */
final class RefsHolder {

	private Repository4 refs;

	RefsHolder( @NotNull Repository4 refs ) {
		this.refs = refs;
	}

	@NotNull
	Repository4 get() {
		return refs;
	}

	void set( @NotNull Repository4 refs ) {
		this.refs = refs;
	}
}
