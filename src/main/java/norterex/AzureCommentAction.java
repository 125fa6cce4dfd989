/*
 * Posts one comment, built from the text and the optional parent kind and line, to the entry that
 * RefLookup finds for the commit the provider returns for the source's graph layout. If no entry
 * is found, the call fails and tells the user to fetch a pull request and comment on its merge
 * commit.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AzureCommentAction extends AzureCommentBase
{
	public AzureCommentAction( final @NotNull ObjectKey repository,
		final @Nullable ParentKind position,
		final @Nullable Integer line,
		final @NotNull String text,
		final CommitProvider pullRequest,
		final ServiceHub serviceHub ) {
		super(serviceHub);
		this.repository = repository;
		this.position = position;
		this.lineNumber = line;
		this.commentText = text;
		this.pullRequest = pullRequest;
	}

	@Override
	protected void addComment( final @NotNull GraphLayout type,
		final @NotNull CommentSession session,
		final @NotNull CommandLog progress ) throws RepoException {
		// The entry's id, not the commit itself, is what the session gets as the comment's target.
		CachedEntry currentRrId = RefLookup.find(repository,
			pullRequest.getCommit( type ));
		if( currentRrId == null ) {
			throw new RepoException("Can't add comment to plain commit.",
				"You have to fetch a pull request first, select the resulting merge commit and add comments there.");
		}
		session.addComment(commentText, position, lineNumber, currentRrId.getId());
	}

	private final ObjectKey repository;
	private final ParentKind position;
	private final Integer lineNumber;
	private final String commentText;
	private final CommitProvider pullRequest;
}
