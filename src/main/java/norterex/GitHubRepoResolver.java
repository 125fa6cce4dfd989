package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Looks a repository up at GitHub, which names it as it is now (a renamed or moved repository under its new name).
 */
final class GitHubRepoResolver {
	@NotNull
	private final RepositoryModel repository;
	@NotNull
	private final GitHubConnection connection;

	GitHubRepoResolver(@NotNull RepositoryModel repository, @NotNull GitHubConnection connection) {
		this.repository = repository;
		this.connection = connection;
	}

	/**
	 * @return the repository with the URL to clone it over the connection's protocol
	 * @throws IOException if GitHub knows no such repository
	 */
	@NotNull
	public RepositoryRecord resolve() throws IOException {
		final ResponseTransform<RepositoryRecord> result = new ResponseTransform<>();
		final Query query = QueryBuilder.root("query")
			.addObject("repository")
			.withArguments(a -> {
				a.put("owner", repository.getOrganizationName());
				a.put("name", repository.getName());
			})
			.mapWithTransform(node -> GitHubClient.createMapper(node, connection.getRemote()), result)
			.build();
		connection.process(query);
		return GitHubClient.getResult(result);
	}
}
