package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Edits a comment of an Azure DevOps pull request: the comment gets the text.
 */
class NamedNodeAction extends AzureCommentBase
{
	public NamedNodeAction( final @NotNull ActionFactory factory, final @NotNull ServiceHub serviceHub, final @NotNull AzureNode node, final @NotNull String text ) {
		super(serviceHub);
		this.node = node;
		this.text = text;
	}

	@Override
	protected void addComment( final @NotNull GraphLayout type,
		final @NotNull CommentSession session,
		final @NotNull CommandLog progress ) {
		session.editComment( node, text );
	}

	private final AzureNode node;
	private final String text;
}
