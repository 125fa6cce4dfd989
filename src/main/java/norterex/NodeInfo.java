package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What the index knows of a path.
 */
public interface NodeInfo {

	@Nullable
	FileStatus2 getIndexStatus();
}
