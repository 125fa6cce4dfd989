/*
 * Assembles and runs a git push of a push spec's refspecs to one remote, with optional dry-run,
 * force and follow-tags flags. The force mode starts as none and must be set before execute to
 * take effect. The push URL, falling back to the fetch URL, is passed formatted to the git runner
 * together with the source's messages.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Pushes refspecs to a remote with {@code git push}.
 */
final class PushCommand {

	private final Remote remote;
	private final PushSpec spec;
	private final boolean simulate;
	private ForceMode forceMode = ForceMode.none;

	PushCommand( @NotNull Remote remote, @NotNull PushSpec spec, boolean simulate, @NotNull TaskExecutor executor ) {
		this.remote = remote;
		this.spec = spec;
		this.simulate = simulate;
	}

	void setForceMode( @NotNull ForceMode forceMode ) {
		this.forceMode = forceMode;
	}

	void execute( @NotNull Repository session, @NotNull MessageSource messageSource, @NotNull ProgressMonitor monitor, @NotNull LineListener lineListener ) throws RepoException {
		ProcessContext2 command = new ProcessContext2( "push" );
		if( simulate ) {
			command.add( "--dry-run" );
		}
		// The two force flags are exclusive; with-lease lets git refuse the push if the remote ref
		// moved since it was last fetched.
		if( forceMode == ForceMode.withLease ) {
			command.add( "--force-with-lease" );
		}
		else if( forceMode == ForceMode.force ) {
			command.add( "--force" );
		}
		if( spec.followTags() ) {
			command.add( "--follow-tags" );
		}
		// All options come before the remote name, followed by the refspecs, as git push expects.
		command.add( remote.getName() );
		command.add( spec.refspecs() );
		monitor.setText( "Pushing to " + remote.getName() );
		// Both URLs may be null, in which case null is passed to the command.
		RemoteUrl url = remote.getPushUrl() != null ? remote.getPushUrl() : remote.getUrl();
		new GitCommand( session.getContext(), session.getRunner() ).execute( command, messageSource.getMessages(), true, url != null ? url.format( true ) : null, lineListener );
	}
}
