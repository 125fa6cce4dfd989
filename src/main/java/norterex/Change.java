package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path's change in a work tree: what the index knows of it, its status, and the matcher deciding for a path the
 * index doesn't know.
 */
public interface Change {

	@NotNull
	WorkTree getRoot();

	@Nullable
	NodeInfo getNodeInfo();

	@Nullable
	StatusEntry2 getStatus();

	@Nullable
	Matcher getMatcher();
}
