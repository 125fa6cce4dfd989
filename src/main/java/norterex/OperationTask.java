package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An operation on a repository, run by an {@link OperationQueue}.
 */
public interface OperationTask {

	/**
	 * @return further repository roots no other operation may change meanwhile
	 */
	@NotNull
	Set getLockedRoots();

	@Nullable
	OperationResult execute( @NotNull Repository session, @NotNull MessageSource progressFactory, @NotNull ChangeNotifier stepsDialog, @NotNull ProgressMonitor childProgressMonitor, @NotNull LineListener remoteCommandListener ) throws RepoException;
}
