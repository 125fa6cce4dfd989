package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads GitHub's answers: a repository's fields, and the one result a query was mapped to.
 */
public final class GitHubClient {

	private GitHubClient() {
	}

	/**
	 * Asks for the fields of a repository below {@code node}. The owner is read from {@code nameWithOwner}: an owner
	 * object would carry an {@code id}, which the page merge takes for the owner of a connection.
	 *
	 * @param protocol the protocol of the clone URL
	 */
	@NotNull
	public static ResponseFunction<RepositoryRecord> createMapper(@NotNull QueryBuilder node, @NotNull Protocol protocol) {
		final TextHolder id = node.getField("id");
		final TextHolder nameWithOwner = node.getField("nameWithOwner");
		final TextHolder url = node.getField("url");
		final TextHolder sshUrl = protocol == Protocol.SSH ? node.getField("sshUrl") : null;
		return reader -> {
			final String fullName = reader.readString(nameWithOwner);
			final int slash = fullName.indexOf('/');
			if (slash < 0) {
				throw new IOException("Unexpected repository name: " + fullName);
			}
			final String webUrl = reader.readString(url);
			final RepositoryModel repository = new RepositoryModel(fullName.substring(0, slash), fullName.substring(slash + 1), RemoteUrl.parse(webUrl));
			return new RepositoryRecord(reader.readString(id), repository, RemoteUrl.parse(sshUrl != null ? reader.readString(sshUrl) : webUrl + ".git"));
		};
	}

	/**
	 * @return what the answer was mapped to
	 * @throws IOException if the answer had none
	 */
	@NotNull
	public static <T> T getResult(@NotNull ResponseTransform<T> transform) throws IOException {
		final T result = transform.get();
		if (result == null) {
			throw new IOException("GitHub's answer lacks the requested object");
		}
		return result;
	}
}
