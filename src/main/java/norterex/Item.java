package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An item of a view: the ref and the file it selects.
 */
public interface Item {

	@NotNull
	ItemSelection<RefOpenTarget> getRefSelection();

	@NotNull
	ItemSelection<OpenTarget> getFileSelection();
}
