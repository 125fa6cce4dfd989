/*
 * Renames or deletes a branch on GitHub with two GraphQL requests over the account's connection. A
 * first query reads the repository's node id, the node id of the source ref and the commit it
 * points at. A second request then holds one mutation: for a rename, a createRef of the new name
 * at that commit, followed by a deleteRef of the old ref. For a delete, only the deleteRef.
 * GraphQL runs the fields of a mutation in order, so the new ref exists before the old one goes.
 */
package norterex;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renames a branch of a GitHub repository, or deletes it, with the account's connection as the registered GitHub
 * provider makes it (GraphQL {@code createRef} and {@code deleteRef}).
 */
final class GitHubRefUpdater {
	private GitHubRefUpdater() {
	}

	/**
	 * @param dst the new name, null to delete the branch
	 */
	@SneakyThrows
	static void update(@NotNull Ref2 src, @Nullable Ref2 dst, @NotNull RepositoryModel repository, @NotNull GitHubSettings settings) {
		final GitHubProvider2 provider = (GitHubProvider2) Preconditions.checkNotNull(HostingProviderStore.findById("github"));
		// The anonymous ProcessContext overrides nothing.
		final GitHubConnection connection = provider.connect((GitHubAccount) ((RemoteConfigAdapter) settings).buildSettings(), new ProcessContext() {
		});
		final ResponseTransform<String[]> found = new ResponseTransform<>();
		connection.process(QueryBuilder.root("query").addObject("repository").withArguments(a -> {
			a.put("owner", repository.getOrganizationId());
			a.put("name", repository.getName());
		}).mapWithTransform(node -> {
			final TextHolder repositoryId = node.getField("id");
			// The ref is looked up by its full name, so src must be a full ref name.
			final QueryBuilder ref = node.addObject("ref").withArguments(a -> a.put("qualifiedName", src.getFullName()));
			final TextHolder refId = ref.getField("id");
			final TextHolder oid = ref.addObject("target").getField("oid");
			// The array order is fixed: index 0 is the repository id, 1 the ref id and 2 the
			// commit oid, as the mutation below reads them.
			return reader -> new String[]{reader.readString(repositoryId), reader.readString(refId), reader.readString(oid)};
		}, found).build());
		final String[] ids = GitHubClient.getResult(found);
		final QueryBuilder mutation = QueryBuilder.root("mutation");
		// When dst is null, no ref is created and the mutation only deletes src.
		if (dst != null) {
			mutation.addObject("createRef").withInput(a -> {
				a.put("repositoryId", ids[0]);
				a.put("name", dst.getFullName());
				a.put("oid", ids[2]);
			}).getField("clientMutationId");
		}
		// The deleteRef comes after the createRef so the rename's new ref is made first.
		mutation.addObject("deleteRef").withInput(a -> a.put("refId", ids[1])).getField("clientMutationId");
		connection.process(mutation.build());
	}
}
