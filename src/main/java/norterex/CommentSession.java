/*
 * Creates, replies to, edits and deletes pull request comment threads through the Azure DevOps
 * REST API, with URLs scoped to the project. threads and comments build the shared URL paths, and
 * comment and position build the JSON bodies. A new thread holds one root comment and, for a file
 * comment, a threadContext naming the file and the line on one side of the diff.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The comment threads of an Azure DevOps repository's pull requests, through the REST API of its project.
 */
final class CommentSession {

	private final AzureRepo repository;
	private final AzureDevOpsApi api;

	/**
	 * The config argument is not stored.
	 */
	CommentSession( final @NotNull AzureRepo repository, final @NotNull AzureDevOpsApi api, final @NotNull AzureConfigState config ) {
		this.repository = repository;
		this.api = api;
	}

	/**
	 * Starts a thread at the line of the file (its line 1 when {@code line} is null), or on the pull request as a whole
	 * when {@code place} is null.
	 */
	void addComment( final @NotNull String text, final @Nullable ParentKind place, final @Nullable Integer line, final @NotNull PullRequestId pullRequest ) {
		final JSONArray comments = new JSONArray();
		// Parent id 0 makes this the first comment of the new thread.
		comments.add( comment( text, 0 ) );
		final JSONObject thread = new JSONObject();
		thread.put( "comments", comments );
		thread.put( "status", "active" );
		if( place != null ) {
			// The side picks the JSON key prefix, so place.left() yields leftFileStart and
			// leftFileEnd, otherwise rightFileStart and rightFileEnd.
			final String side = place.left() ? "left" : "right";
			final JSONObject context = new JSONObject();
			// The API path is rooted with a slash, for example "src/A.java" becomes "/src/A.java".
			context.put( "filePath", "/" + place.path().getPath() );
			context.put( side + "FileStart", position( line != null ? line : 1 ) );
			context.put( side + "FileEnd", position( line != null ? line : 1 ) );
			thread.put( "threadContext", context );
		}
		api.post( AzureScope.project, threads( pullRequest ), JSONObject.class, thread );
	}

	void reply( final @NotNull AzureNode node, final @NotNull String text ) {
		// The reply goes into the node's thread, with the node's comment as its parent.
		api.post( AzureScope.project, comments( node ), JSONObject.class, comment( text, node.commentId() ) );
	}

	void editComment( final @NotNull AzureNode node, final @NotNull String text ) {
		final JSONObject content = new JSONObject();
		content.put( "content", text );
		// Only the content field is sent, so the PATCH changes just the text.
		api.patch( AzureScope.project, comments( node ) + "/" + node.commentId(), JSONObject.class, content );
	}

	void deleteComment( final @NotNull AzureNode node ) {
		api.delete( AzureScope.project, comments( node ) + "/" + node.commentId() );
	}

	private @NotNull String threads( final @NotNull PullRequestId pullRequest ) {
		// For example, repository "app" and pull request 7 give
		// "_apis/git/repositories/app/pullRequests/7/threads".
		return "_apis/git/repositories/" + repository.getName() + "/pullRequests/" + pullRequest.number() + "/threads";
	}

	private @NotNull String comments( final @NotNull AzureNode node ) {
		return threads( node.pullRequest() ) + "/" + node.threadId() + "/comments";
	}

	private static @NotNull JSONObject comment( final @NotNull String text, final long parent ) {
		final JSONObject comment = new JSONObject();
		comment.put( "parentCommentId", parent );
		comment.put( "content", text );
		comment.put( "commentType", 1 );
		return comment;
	}

	private static @NotNull JSONObject position( final int line ) {
		final JSONObject position = new JSONObject();
		position.put( "line", line );
		// Offset 1 anchors the position at the start of the line.
		position.put( "offset", 1 );
		return position;
	}
}
