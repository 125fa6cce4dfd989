package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Comments on an Azure DevOps pull request as a whole: a thread without a file.
 */
class RefNodeAction extends AzureCommentBase
{
	public RefNodeAction( final @NotNull AzureRef ref, final @NotNull String text, final @NotNull ServiceHub serviceHub ) {
		super(serviceHub);
		this.ref = ref;
		this.text = text;
	}

	@Override
	protected void addComment( final @NotNull GraphLayout type,
		final @NotNull CommentSession session,
		final @NotNull CommandLog progress ) {
		session.addComment( text, null, null, ref.id() );
	}

	private final AzureRef ref;
	private final String text;
}
