package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Replies to a comment of an Azure DevOps pull request, in its thread.
 */
class SpecialNodeAction extends AzureCommentBase
{
	public SpecialNodeAction( final @NotNull ActionFactory factory, final @NotNull ServiceHub serviceHub, final @NotNull AzureNode node, final @NotNull String text ) {
		super(serviceHub);
		this.node = node;
		this.text = text;
	}

	@Override
	protected void addComment( final @NotNull GraphLayout type,
		final @NotNull CommentSession session,
		final @NotNull CommandLog progress ) {
		session.reply( node, text );
	}

	private final AzureNode node;
	private final String text;
}
