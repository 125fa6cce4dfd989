/*
 * Specializes the shared REST client for GitHub. The charsets come from the three encoding
 * settings. An event is recorded for each prepared request and for each failure status. A 502
 * failure becomes an ApiException with a hint about the github.userQuery.* properties. An error
 * response that carries a message becomes an HttpStatusException, with likely causes appended on
 * 404.
 */
package norterex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

class GitHubRestClient extends RestClientBase {

	private static final Charset readCharset;
	private static final Charset writeCharset;
	private static final Charset authCharset;

	static {
		String readEncoding = new GitHubReadEncodingProp().getValue();
		String writeEncoding = new GitHubWriteEncodingProp().getValue();
		String authEncoding = new GitHubAuthEncodingProp().getValue();

		readCharset = charsetOf(readEncoding);
		writeCharset = charsetOf(writeEncoding);
		authCharset = charsetOf(authEncoding);
	}

	private final @NotNull MessageBundle eventLog;

	public GitHubRestClient(final SslSettings settings, final ErrorReporter errors, final EventListener listener, final @NotNull MessageBundle eventLog) {
		super(
				readCharset,
				writeCharset,
				authCharset,
				settings,
				errors,
				listener,
				"application/vnd.github.moondragon+json",
				"application/vnd.github.mirage-preview+json",
				"application/vnd.github.shadow-cat-preview+json"
		);

		this.eventLog = eventLog;
	}

	@Override
	protected void prepare(final @NotNull String url, final @NotNull RequestState state) {
		super.prepare(url, state);
		eventLog.record("github.connection.open");
	}

	@Override
	protected boolean handleFailure(final @NotNull String url, final @NotNull HttpResponse response, final @NotNull IOException e, final @Nullable JSONObject result) throws IOException {
		final int status = response.getStatusCode();
		// The status is part of the event key; for example, 502 records
		// github.connection.error.502.
		eventLog.record("github.connection.error." + status);
		// Only 502 is turned into an ApiException here; every other status keeps the base class
		// handling.
		if (status != HttpURLConnection.HTTP_BAD_GATEWAY) {
			return super.handleFailure(url, response, e, result);
		} else {
			final String hint = "Typically, this error occurs when there is a timeout on GitHub's side because the GraphQL query takes too long. Please try modifying the Low-level Properties `github.userQuery.*` under Preferences to see if it resolves the issue. We are currently working on determining appropriate default values. Therefore, if you find a working combination, please inform us at " + Product.getSupportAddress() + ".";
			throw new ApiException(e.getMessage(), hint, e);
		}
	}

	@Override
	protected void handleError(final int status, final JSONObject result, final IOException e) throws HttpStatusException {
		String message = JsonAccess.getOptional(result, "message", String.class);
		// Without a string message in the result, nothing is thrown and the method returns
		// normally.
		if (message != null) {

			if (status == 404) {
				// A 404 can mean either a missing repository or missing permissions, so both
				// causes are listed.
				message += "\n\nThis error may be caused by:";
				message += "\n";
				message += "\n- trying to access a non-existing repository";
				message += "\n- trying to access an existing repository for which you do not have permissions";
				message += "\n\nAlso refer to the NorteRex documentation, GitHub integration, Possible Problems and Solutions at https://docs.vendor.example/NorteRex/Latest/GitHub-integration.html#possible-problems--solutions.";
			}

			throw HttpStatusException.create(message, e, status);
		}
	}

}
