/*
 * Builds a git merge argument list from the given flags and runs it, with progress text that names
 * the branch by its short name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Merges a branch into the current one with {@code git merge}.
 */
public class MergeCommand extends GitCommand {

	public MergeCommand( @NotNull CommandContext context, @NotNull ProcessRunner processRunner ) {
		super( context, processRunner );
	}

	public void execute( @NotNull Ref2 branch, boolean fastForward, boolean commit, boolean allowMergeCommit, boolean squash, @Nullable String message, @NotNull ProgressMonitor monitor ) throws RepoException {
		ProcessContext2 command = new ProcessContext2( "merge" );
		// Turning fast-forward off adds --no-ff. Otherwise --ff-only is added only when merge
		// commits are not allowed, and with both allowed neither flag is passed, so git's default
		// applies.
		if( !fastForward ) {
			command.add( "--no-ff" );
		}
		else if( !allowMergeCommit ) {
			command.add( "--ff-only" );
		}
		if( !commit ) {
			command.add( "--no-commit" );
		}
		if( squash ) {
			command.add( "--squash" );
		}
		// Without a message, --no-edit takes git's default merge message instead of opening an
		// editor.
		if( message != null ) {
			command.add( "-m" );
			command.add( message );
		}
		else {
			command.add( "--no-edit" );
		}
		// git receives the branch's full name, while the progress text uses its short name.
		command.add( branch.getFullName() );
		monitor.setText( "Merging '" + branch.getName() + "'" );
		execute( command, ProgressListener.NONE );
	}
}
