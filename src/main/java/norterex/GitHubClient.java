/*
 * Builds GitHub GraphQL queries and mutations with QueryBuilder. Each builder step registers
 * fields first and returns a ResponseFunction that reads them from the answer later. After
 * connection.process, the ResponseTransform holders carry the mapped results, and getResult turns
 * a missing result into an IOException. An instance serves one repository and one connection. Its
 * cursor field is shared by search, searchAll and Builder.fetch, so page-by-page fetching depends
 * on the order of calls on the same instance. Builder turns a RequestFactory's requests into
 * closures, which request, query and queryPage run at once.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;

/**
 * Reads GitHub's answers: a repository's fields, and the one result a query was mapped to. An instance asks one
 * repository's questions through an account's connection: the viewer, the repository and its parent, its pull requests
 * (searched a page at a time, or by node id), and opens and closes pull requests and posts review comments.
 */
public final class GitHubClient implements QueryContext {

	/**
	 * The page size used for searches, and for batches of node ids, when no other size is given.
	 */
	private static final int PAGE_SIZE = 100;

	@NotNull
	private final RepositoryModel repository;
	@NotNull
	private final GitHubConnection connection;
	/**
	 * Where the last page of the search ended, null after its last page.
	 */
	@Nullable
	private String cursor;

	public GitHubClient(@NotNull RepositoryModel repository, @NotNull GitHubConnection connection) {
		this.repository = repository;
		this.connection = connection;
	}

	/**
	 * Asks for the fields of a repository below {@code node}. The owner is read from {@code nameWithOwner}: an owner
	 * object would carry an {@code id}, which the page merge takes for the owner of a connection.
	 *
	 * @param protocol the protocol of the clone URL
	 */
	@NotNull
	public static ResponseFunction<RepositoryRecord> createMapper(@NotNull QueryBuilder node, @NotNull Protocol protocol) {
		// Each getField call adds the field to the query now and returns a holder. The returned
		// lambda reads the values from the answer later.
		final TextHolder id = node.getField("id");
		final TextHolder nameWithOwner = node.getField("nameWithOwner");
		final TextHolder url = node.getField("url");
		final TextHolder sshUrl = protocol == Protocol.SSH ? node.getField("sshUrl") : null;
		return reader -> {
			final String webUrl = reader.readString(url);
			// The parent slot stays null here; getSnapshot rebuilds the record to fill it.
			return new RepositoryRecord(reader.readString(id), toRepository(reader.readString(nameWithOwner), webUrl),
			                            RemoteUrl.parse(sshUrl != null ? reader.readString(sshUrl) : webUrl + ".git"), null);
		};
	}

	/**
	 * Asks for the fields of a pull request below {@code node}: its state, people, branches and the check suites of
	 * its head commit.
	 */
	@NotNull
	static ResponseFunction<PullRequestNode> createPullRequestMapper(@NotNull QueryBuilder node) {
		final TextHolder id = node.getField("id");
		final TextHolder number = node.getField("number");
		final TextHolder title = node.getField("title");
		final TextHolder state = node.getField("state");
		final TextHolder createdAt = node.getField("createdAt");
		final TextHolder author = node.addObject("author").getField("login");
		final ListField assignees = node.addObject("assignees").addMappedList("nodes", true, users -> {
			final TextHolder login = users.getField("login");
			return reader -> new UserRef(reader.readString(login));
		});
		final ListField reviewers = node.addObject("reviewRequests").addMappedList("nodes", true, requests -> {
			final TextHolder login = requests.addObject("requestedReviewer").addFragment("User").getField("login");
			return reader -> Optional2.map(reader.readNullableString(login), UserRef::new);
		});
		final ListField reviews = node.addObject("reviews").addMappedList("nodes", true, review -> {
			final TextHolder reviewState = review.getField("state");
			// Review states are lowercased to match the constant names, e.g. APPROVED becomes
			// approved. A state with no such constant makes valueOf throw
			// IllegalArgumentException.
			return reader -> ReviewState.valueOf(reader.readString(reviewState).toLowerCase(Locale.ROOT));
		});
		final ResponseFunction<PullRequestBranch> base = createBranchMapper(node, "base");
		final ResponseFunction<PullRequestBranch> head = createBranchMapper(node, "head");
		// Only the last commit is fetched, so the check states come from the check suites of that
		// one commit.
		final ListField commits = node.addObject("commits").withArguments(a -> a.put("last", 1)).addMappedList("nodes", false, commit -> {
			final ListField suites = commit.addObject("commit").addObject("checkSuites").addMappedList("nodes", true, suite -> {
				final TextHolder status = suite.getField("status");
				final TextHolder conclusion = suite.getField("conclusion");
				return reader -> RunsQuery.toStatus(reader.readString(status), reader.readNullableString(conclusion));
			});
			return reader -> reader.readList(suites);
		});
		return reader -> {
			final Set<UserRef> requested = new LinkedHashSet<>(reader.readList(reviewers));
			// A request with no User login maps to null, and that entry is dropped here.
			// LinkedHashSet keeps the order of the requests and removes duplicate users.
			requested.remove(null);
			final List<RunStatus> checkStates = new ArrayList<>();
			// Each entry of commits is the list of one commit's suite statuses; the loop flattens
			// them into one list.
			for (Object states : reader.readList(commits)) {
				checkStates.addAll((List<RunStatus>) states);
			}
			// A pull request counts as open only when its state is exactly OPEN.
			return new PullRequestNode(reader.readString(id), reader.readLong(number), reader.readString(title), "OPEN".equals(reader.readString(state)),
			                           reader.readDate(createdAt), Optional2.map(reader.readNullableString(author), UserRef::new), reader.readSet(assignees), requested,
			                           reader.readSet(reviews), base.apply(reader), head.apply(reader), checkStates);
		};
	}

	/**
	 * @param side {@code base} or {@code head}
	 */
	@NotNull
	private static ResponseFunction<PullRequestBranch> createBranchMapper(@NotNull QueryBuilder node, @NotNull String side) {
		// side picks the field names, e.g. head gives headRepository, headRefName and headRefOid.
		final QueryBuilder repository = node.addObject(side + "Repository");
		final TextHolder nameWithOwner = repository.getField("nameWithOwner");
		final TextHolder url = repository.getField("url");
		final TextHolder ref = node.getField(side + "RefName");
		final TextHolder oid = node.getField(side + "RefOid");
		return reader -> {
			final String fullName = reader.readNullableString(nameWithOwner);
			// A null nameWithOwner gives a branch with no repository, but the ref name and oid are
			// still read.
			return new PullRequestBranch(fullName != null ? toRepository(fullName, reader.readString(url)) : null, Ref2.of(reader.readString(ref)),
			                             new CommitHead(ObjectKeyFactory.parse(reader.readString(oid))));
		};
	}

	/**
	 * @param fullName {@code <owner>/<name>}
	 */
	@NotNull
	private static RepositoryModel toRepository(@NotNull String fullName, @NotNull String webUrl) throws IOException {
		// Splits at the first slash: org/name gives owner org and name name. A name without a
		// slash throws IOException.
		final int slash = fullName.indexOf('/');
		if (slash < 0) {
			throw new IOException("Unexpected repository name: " + fullName);
		}
		return new RepositoryModel(fullName.substring(0, slash), fullName.substring(slash + 1), RemoteUrl.parse(webUrl));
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

	@NotNull
	@Override
	public RepositoryModel getRepository() {
		return repository;
	}

	@NotNull
	@Override
	public GitHubConnection getConnection() {
		return connection;
	}

	@NotNull
	@Override
	@SuppressWarnings("unchecked")
	public <T> T request(@NotNull RequestFactory factory) throws IOException {
		// The Builder carries PAGE_SIZE, so a fetch run through here reads one page of 100 rather
		// than every page.
		return (T) factory.build(new Builder(PAGE_SIZE)).apply();
	}

	@NotNull
	@Override
	public Object query(@NotNull GitHubRequestFactory factory) throws IOException {
		return factory.build(new Builder(PAGE_SIZE)).apply();
	}

	@NotNull
	@Override
	@SuppressWarnings("unchecked")
	public FlaggedList<PullRequestNode> queryPage(@NotNull RequestFactory factory, @Nullable Integer perPage) throws IOException {
		// A null perPage makes fetch read every page into one list, flagged as having no more.
		return (FlaggedList<PullRequestNode>) factory.build(new Builder(perPage)).apply();
	}

	@NotNull
	@Override
	public RepositoryRecord getSnapshot(@NotNull Protocol protocol) throws IOException {
		final ResponseTransform<RepositoryRecord> found = new ResponseTransform<>();
		// The owner argument is the model's getOrganizationId, and the name argument is its
		// getName.
		connection.process(QueryBuilder.root("query").addObject("repository").withArguments(a -> {
			a.put("owner", repository.getOrganizationId());
			a.put("name", repository.getName());
		}).mapWithTransform(node -> {
			final ResponseFunction<RepositoryRecord> mapper = createMapper(node, protocol);
			// The parent's fields are requested alongside the mapper's. A repository without a
			// parent reads a null name and gets a null parent.
			final QueryBuilder parent = node.addObject("parent");
			final TextHolder parentName = parent.getField("nameWithOwner");
			final TextHolder parentUrl = parent.getField("url");
			return reader -> {
				final RepositoryRecord record = mapper.apply(reader);
				final String name = reader.readNullableString(parentName);
				return new RepositoryRecord(record.getKey(), record.getRepository(), record.getSelection(),
				                            name != null ? toRepository(name, reader.readString(parentUrl)) : null);
			};
		}, found).build());
		return getResult(found);
	}

	@Override
	public void check(@NotNull String id) throws IOException {
		// Accepts one or more letters, digits or the characters _ = + / -. An id containing a
		// space or a quote is rejected with IOException.
		if (!id.matches("[A-Za-z0-9_=+/-]+")) {
			throw new IOException("Not a GitHub node id: '" + id + "'");
		}
	}

	@NotNull
	@Override
	public PullRequestNode fetchNode(@NotNull String id) throws IOException {
		final ResponseTransform<PullRequestNode> found = new ResponseTransform<>();
		connection.process(QueryBuilder.root("query").addObject("node").withArguments(a -> a.put("id", id)).addFragment("PullRequest")
		                               .mapWithTransform(GitHubClient::createPullRequestMapper, found).build());
		// When nothing was mapped for the id, the lookup throws NodeNotFoundException, which
		// getPullRequest turns into null.
		if (found.get() == null) {
			throw new NodeNotFoundException("Could not resolve to a pull request with the global id of '" + id + "'.");
		}
		return found.get();
	}

	/**
	 * @return null if GitHub knows no pull request of the id
	 */
	@Nullable
	public PullRequestNode getPullRequest(@NotNull String nodeId) throws IOException {
		try {
			return fetchNode(nodeId);
		}
		catch (NodeNotFoundException e) {
			return null;
		}
	}

	@NotNull
	@Override
	public List<PullRequestNode> fetchNodes(@NotNull Set<PullRequestNodeId> ids, @NotNull Function<String, String> toNodeId, @Nullable PullRequestFilter filter,
	                                        @Nullable Integer perPage) throws IOException {
		// Ids are converted with toNodeId and kept in the set's iteration order.
		final List<String> nodeIds = ids.stream().map(id -> toNodeId.apply(id.id())).toList();
		final int size = perPage != null ? perPage : PAGE_SIZE;
		final List<PullRequestNode> found = new ArrayList<>();
		// Sends one nodes query per batch. Example: with 250 ids and size 100, the batches cover
		// indexes 0-99, 100-199 and 200-249.
		for (int start = 0; start < nodeIds.size(); start += size) {
			final JSONArray page = new JSONArray();
			page.addAll(nodeIds.subList(start, Math.min(nodeIds.size(), start + size)));
			connection.process(QueryBuilder.root("query").addList("nodes").withArguments(a -> a.put("ids", page)).addFragment("PullRequest").handleWith(node -> {
				final ResponseFunction<PullRequestNode> mapper = createPullRequestMapper(node);
				return reader -> {
					final PullRequestNode pullRequest = mapper.apply(reader);
					// A null filter keeps every node. Otherwise pull requests that don't match are
					// dropped after fetching, so the result can be shorter than the ids.
					if (filter == null || filter.matches(pullRequest)) {
						found.add(pullRequest);
					}
				};
			}).build());
		}
		return found;
	}

	@NotNull
	@Override
	public PullRequestNode add(@NotNull PullRequestNode entry) throws IOException {
		// Creating a pull request needs the repository's node id, so a repository query runs
		// first. The protocol only shapes the clone URL, which is not used here.
		final String repositoryId = getSnapshot(Protocol.HTTPS).getKey();
		return changePullRequest("createPullRequest", a -> {
			a.put("repositoryId", repositoryId);
			// Only ref names are sent: the base from getBaseRepo().getRef() and the head from
			// getHead().getRef().
			a.put("baseRefName", entry.getBaseRepo().getRef().getName());
			a.put("headRefName", entry.getHead().getRef().getName());
			a.put("title", entry.getTitle());
		});
	}

	@NotNull
	@Override
	public PullRequestNode remove(@NotNull PullRequestNode entry) throws IOException {
		// Closing needs only the node id. The answer is the closed pull request, mapped like any
		// other.
		return changePullRequest("closePullRequest", a -> a.put("pullRequestId", entry.getId()));
	}

	@NotNull
	private PullRequestNode changePullRequest(@NotNull String mutation, @NotNull Consumer<Arguments> input) throws IOException {
		final ResponseTransform<PullRequestNode> changed = new ResponseTransform<>();
		// The mutation's payload is asked for its pullRequest object, which the same pull request
		// mapper reads.
		connection.process(QueryBuilder.root("mutation").addObject(mutation).withInput(input).addObject("pullRequest")
		                               .mapWithTransform(GitHubClient::createPullRequestMapper, changed).build());
		return getResult(changed);
	}

	@NotNull
	@Override
	public PostedComment postComment(@NotNull PullRequestNode pullRequest, @NotNull FilePathSpec path, int position, @NotNull String text) throws IOException {
		return addComment(a -> {
			a.put("pullRequestId", pullRequest.getId());
			// The comment is anchored to the SHA of the pull request's head commit, at the given
			// path and position.
			a.put("commitOID", pullRequest.getHead().getCommitRef().getSha().getName());
			a.put("path", path.getPath());
			a.put("position", position);
			a.put("body", text);
		});
	}

	@NotNull
	@Override
	public PostedComment reply(@NotNull String commentId, @NotNull PullRequestNode pullRequest) throws IOException {
		final ResponseTransform<String> body = new ResponseTransform<>();
		// First reads the body of the comment with this id; getResult throws IOException if the
		// answer has none.
		connection.process(QueryBuilder.root("query").addObject("node").withArguments(a -> a.put("id", commentId)).addFragment("PullRequestReviewComment")
		                               .mapWithTransform(node -> {
			                               final TextHolder text = node.getField("body");
			                               return reader -> reader.readString(text);
		                               }, body).build());
		final String text = getResult(body);
		// The text read above is posted as the body, with inReplyTo set to commentId.
		return addComment(a -> {
			a.put("pullRequestId", pullRequest.getId());
			a.put("inReplyTo", commentId);
			a.put("body", text);
		});
	}

	@NotNull
	private PostedComment addComment(@NotNull Consumer<Arguments> input) throws IOException {
		final ResponseTransform<PostedComment> posted = new ResponseTransform<>();
		// Asks for the new comment's id and creation date, the two values a PostedComment is built
		// from.
		connection.process(QueryBuilder.root("mutation").addObject("addPullRequestReviewComment").withInput(input).addObject("comment").mapWithTransform(node -> {
			final TextHolder id = node.getField("id");
			final TextHolder createdAt = node.getField("createdAt");
			return reader -> new PostedComment(reader.readString(id), reader.readDate(createdAt));
		}, posted).build());
		return getResult(posted);
	}

	@Override
	public void deleteComment(@NotNull String id) throws IOException {
		final QueryBuilder delete = QueryBuilder.root("mutation").addObject("deletePullRequestReviewComment").withInput(a -> a.put("id", id));
		// A GraphQL mutation needs at least one selected field, so clientMutationId is requested;
		// nothing in the answer is read.
		delete.getField("clientMutationId");
		connection.process(delete.build());
	}

	/**
	 * Searches this repository's pull requests.
	 *
	 * @param after the cursor of the page before, null for the first page
	 * @return the page, flagged if GitHub has more
	 */
	@NotNull
	private FlaggedList<PullRequestNode> search(@NotNull String qualifiers, @Nullable String after, int first) throws IOException {
		final List<PullRequestNode> found = new ArrayList<>();
		final ResponseTransform<String> next = new ResponseTransform<>();
		final QueryBuilder search = QueryBuilder.root("query").addObject("search").withArguments(a -> {
			// The search string is "repo:" plus the repository path, then the qualifiers, which
			// begin with a space, e.g. " is:pr is:open".
			a.put("query", "repo:" + repository.getPath() + qualifiers);
			a.putLiteral("type", "ISSUE");
			a.put("first", first);
			if (after != null) {
				a.put("after", after);
			}
		});
		final QueryBuilder pageInfo = search.addObject("pageInfo");
		final TextHolder hasNextPage = pageInfo.getField("hasNextPage");
		final TextHolder endCursor = pageInfo.getField("endCursor");
		// The end cursor is kept only when hasNextPage is true, so a null value marks the last
		// page.
		search.handleWith(node -> reader -> next.set(reader.readBoolean(hasNextPage) ? reader.readString(endCursor) : null));
		search.addList("nodes").addFragment("PullRequest").handleWith(node -> {
			final ResponseFunction<PullRequestNode> mapper = createPullRequestMapper(node);
			return reader -> found.add(mapper.apply(reader));
		});
		connection.process(search.build());
		// The shared cursor is updated on every search, single-page fetches included, so a later
		// fetch with base false continues from here.
		cursor = next.get();
		return new FlaggedList<>(found, cursor != null);
	}

	/**
	 * @return the pull requests of every page
	 */
	@NotNull
	private List<PullRequestNode> searchAll(@NotNull String qualifiers) throws IOException {
		final List<PullRequestNode> found = new ArrayList<>(search(qualifiers, null, PAGE_SIZE).getItems());
		// Loops until a page reports no next page. Each round starts from the cursor that the
		// previous search left.
		while (cursor != null) {
			found.addAll(search(qualifiers, cursor, PAGE_SIZE).getItems());
		}
		return found;
	}

	/**
	 * The requests of this repository, with the page size of the search.
	 */
	private final class Builder implements RequestBuilder {
		@Nullable
		private final Integer perPage;

		/**
		 * @param perPage null to search page by page to the last
		 */
		Builder(@Nullable Integer perPage) {
			this.perPage = perPage;
		}

		@Override
		public Request prefetch() {
			// Wraps the viewer login read through GithubUserQuery in a UserRef.
			return () -> new UserRef(new GithubUserQuery(connection).fetchViewerLogin());
		}

		@Override
		public Request fetchAll() {
			// Pull requests in any state, read across every page.
			return () -> searchAll(" is:pr");
		}

		/**
		 * @param query qualifiers added to the search of the open pull requests
		 * @param base  whether a search of one page starts at the first, else after the page read last
		 */
		@Override
		public Request fetch(@Nullable QueryStringAppender query, boolean base) {
			// The qualifiers are fixed when fetch is called, but the returned request reads
			// perPage and the cursor only when it runs.
			final StringBuilder qualifiers = new StringBuilder(" is:pr is:open");
			if (query != null) {
				query.appendQueryString(qualifiers);
			}
			// With a page size, one page is read, from the start or from the shared cursor.
			// Without one, every page is read and the result is flagged as complete.
			return () -> perPage != null ? search(qualifiers.toString(), base ? null : cursor, perPage)
			                             : new FlaggedList<>(searchAll(qualifiers.toString()), false);
		}

		@Override
		public Request fetchOpen() {
			return () -> searchAll(" is:pr is:open");
		}
	}
}
