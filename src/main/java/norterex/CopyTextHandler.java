/*
 * Copies the selected commit's message to a clipboard service in the history, refs, stashes and
 * reflog view modes. canCopy enables the action only when a commit is selected and its message is
 * non-null, and performCopy relies on that same check before formatting the message, stripping
 * space, tab and line-break characters as the strip flags select, passing the text to the target
 * along with the data's owner, and then updating the view.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CopyTextHandler extends AbstractViewAction
{
	private final ClipboardService target;

	public CopyTextHandler( @NotNull ClipboardService target, @NotNull ViewContext viewModeContext )
	{
		// The base class receives the four view modes in which this handler applies.
		super( viewModeContext, ViewMode.history, ViewMode.refs, ViewMode.stashes, ViewMode.reflog );

		this.target = target;
	}

	@Override
	protected boolean canCopy( @NotNull ActionData data, @NotNull ActionContext context )
	{
		final CommitInfo commit = data.getSelection().getCommit();
		if( commit == null )
			return false;

		final String message = commit.getMessage();
		return message != null;
	}

	@Override
	protected void performCopy( @NotNull ActionData data, @NotNull ActionContext context )
	{
		final CommitInfo commit1 = Preconditions.checkNotNull( data.getSelection().getCommit() );
		final String message = Preconditions.checkNotNull( commit1.getMessage() );

		// format the message and strip the given whitespace characters
		final String raw = MessageFormatter.format( message );
		final String canonical = Strings.strip( raw, " \t\r\n", false, true );

		// The owner from the action data goes along with the text, so the clipboard service knows
		// which owner the copy is made for.
		target.apply( data.getOwner(), canonical );

		context.getView().update();
	}
}
