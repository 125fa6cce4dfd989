package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of a work tree, kept by a {@link StatusCollector} under its key.
 */
public interface RootEntry {

	@NotNull
	WorkTree getRoot();

	@NotNull
	FilePathSpec getKey();
}
