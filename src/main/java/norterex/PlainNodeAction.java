/*
 * Plugs into AzureCommentBase through its addComment hook, which here asks the comment session to
 * delete the node passed to the constructor instead of adding anything.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes a comment of an Azure DevOps pull request.
 */
class PlainNodeAction extends AzureCommentBase
{
	public PlainNodeAction( final @NotNull ActionFactory factory, final @NotNull ServiceHub serviceHub, final @NotNull AzureNode node ) {
		super(serviceHub);
		this.node = node;
	}

	@Override
	protected void addComment( final @NotNull GraphLayout type,
		final @NotNull CommentSession session,
		final @NotNull CommandLog progress ) {
		session.deleteComment( node );
	}

	private final AzureNode node;
}
