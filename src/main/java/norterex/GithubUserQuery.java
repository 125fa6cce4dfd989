/*
 * Builds GitHub GraphQL queries with QueryBuilder and runs them on the given connection. Each
 * method registers fields while building and returns reader lambdas that consume the response
 * during connection.process. queryUserRepositories gathers the viewer's repositories from up to
 * three connections: top repositories, affiliated repositories and the repositories of each
 * organization. Each connection is switched on by a boolean property and paged by an integer
 * property. All three feed collectRepository, which drops null records and repeated keys, so a
 * repository listed by several connections appears once.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.IntegerProp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class GithubUserQuery {

	/**
	 * The properties are read while each query is built, not when the class loads, so changed
	 * values apply to the next query.
	 */
	private static final BooleanProperty includeRepositories = new IncludeRepositoriesProp();
	private static final BooleanProperty includeTopRepository = new IncludeTopRepositoryProp();
	private static final BooleanProperty includeOrganizations = new IncludeOrganizationsProp();
	private static final IntegerProp repositoryPageSize = new RepositoryPageSizeProp();
	private static final IntegerProp organizationPageSize = new OrganizationPageSizeProp();
	private static final IntegerProp organizationRepoPageSize = new OrganizationRepoPageSizeProp();

	@NotNull
	private final GitHubConnection connection;

	public GithubUserQuery(@NotNull final GitHubConnection connection) {
		this.connection = connection;
	}

	public String fetchViewerLogin() throws IOException {
		final ResponseTransform<String> rTransform = new ResponseTransform<>();
		final Query query = QueryBuilder.root("query")
			.addObject("viewer")
			.mapWithTransform(node -> {
				// The field is registered while the query is built; the returned reader later
				// reads that same field's string from the response.
				final TextHolder login = node.getField("login");
				return reader -> reader.readString(login);

			}, rTransform)
			.build();
		connection.process(query);
		// rTransform is filled while process reads the response, so the result is only available
		// after that call.
		return GitHubClient.getResult(rTransform);
	}

	public void queryOrganization(final String organization) throws IOException {
		final Query query = QueryBuilder.root("query")
			.addObject("organization")
			.withArguments((a) -> {
				a.put("login", organization);
			})
			.handleWith(node -> {
				// Requests only repository ids. Each node maps to null and the outer reader is
				// empty, so the response yields nothing to the caller.
				node.addObject("repositories")
					.addMappedList("nodes", true, n -> {
						n.getField("id");
						return reader -> null;
					});
				return reader -> {
				};
			})
			.build();

		connection.process(query);
	}
	
	public List<RepositoryRecord> queryUserRepositories() {
		final List<RepositoryRecord> repositories = new ArrayList<>();
		// Keys of records already collected, shared by all three connections so duplicates across
		// them are skipped.
		final Set<String> keys = new HashSet<>();
		final Query query = QueryBuilder.root("query")
			.addObject("viewer")
			.handleWith(node -> {
				node.getField("id");

				if (includeTopRepository.getValue()) {
					node
						.addConnection("topRepositories", repositoryPageSize.getValue(), "User", a -> {
							final Arguments ao = a.object("orderBy");
							ao.putLiteral("direction", "ASC");
							ao.putLiteral("field", "UPDATED_AT");
						})
						.addFragment("Repository")
						.handleWith(n -> {
							final ResponseFunction<RepositoryRecord> rf = GitHubClient.createMapper(n, connection.getRemote());
							return reader -> collectRepository(keys, repositories, rf, reader);

						});
				}
				
				if (includeRepositories.getValue()) {
					node
						.addConnection("repositories", repositoryPageSize.getValue(), "User", a -> {
							// Limits the list to repositories the viewer owns, collaborates on, or
							// reaches as an organization member.
							a.put("affiliations", "OWNER", "ORGANIZATION_MEMBER", "COLLABORATOR");
						})
						.addFragment("Repository")
						.handleWith(n -> {
							final ResponseFunction<RepositoryRecord> rf = GitHubClient.createMapper(n, connection.getRemote());
							return reader -> collectRepository(keys, repositories, rf, reader);
						});
				}

				// Nested connection: every organization page asks for its own page of
				// repositories, sized by organizationRepoPageSize.
				if (includeOrganizations.getValue()) {
					node
						.addConnection("organizations", organizationPageSize.getValue(), "User", a -> {
						})
						.addFragment("Organization")
						.handleWith(n0 -> {
							n0.getField("id");
							
							n0
								.addConnection("repositories", organizationRepoPageSize.getValue(), "Organization", a -> {
								})
								.addFragment("Repository")
							.handleWith(n -> {
								final ResponseFunction<RepositoryRecord> rf = GitHubClient.createMapper(n, connection.getRemote());
								return reader -> collectRepository(keys, repositories, rf, reader);
							});
										
							return reader -> {
							};
						});
				}

				return reader -> {
				};
			})
			.build();
		connection.process(query);

		// Holds records in the order the readers ran, first occurrence of each key only.
		return repositories;
	}

	/**
	 * Maps the current node through rf. A null record is ignored, and keys.add returning false
	 * means the key was already seen, so the first record for a key wins.
	 */
	private static void collectRepository(final Set<String> keys, final List<RepositoryRecord> repositories, final ResponseFunction<RepositoryRecord> rf, final ResponseReader reader) throws IOException {
		final RepositoryRecord rr = rf.apply(reader);
		if (rr == null) {
			return;
		}
		if (!keys.add(rr.getKey())) {
			return;
		}
		repositories.add(rr);
	}
}
