/*
 * Keeps an in-memory, id-keyed cache of pull request runs fetched through a QueryContext and
 * answers reads from it. query, queryNodes and queryPullRequests pass fetched results through
 * mergeNodes, which keeps whichever of the cached and incoming copies has the later creation time;
 * execute stores its run directly. Most paths then drop closed pull requests via evictClosedNodes.
 * refresh remembers the owner, involved user and repository snapshot so later calls can reuse
 * them, and getPullRequests filters the cache by that user. All public methods synchronize on the
 * instance, so the maps and remembered fields are only touched under that lock.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitHubPullRequestCache {

	private static final Logger logger = LoggerFactory.getLogger("norterex.github");

	/**
	 * Cache of runs keyed by id; entries are added by mergeNodes or execute and removed when a
	 * node is closed or no longer found.
	 */
	private final Map<String, PullRequestRun> nodes = new HashMap<>();
	/**
	 * Consulted by mergeNodes: an entry here whose creation time is later than an incoming copy
	 * makes that copy be dropped.
	 */
	private final Map<String, PullRequestRun> deletedNodes = new HashMap<>();
	/**
	 * Connection owner of the last completed refresh; a different owner makes refresh fetch the
	 * user and snapshot again.
	 */
	private String branch;
	private boolean hasMore;
	/**
	 * User whose pull requests getPullRequests keeps; null keeps every open one.
	 */
	private UserRef involvedUser;

	private RepositoryRecord lastSnapshot;

	public synchronized @NotNull List<PullRequestNode> getPullRequests() {
		// Only open pull requests are kept, ordered by location timestamp, oldest first.
		return streamNodesOf(PullRequestNode.class)
				.filter(node -> {
					if (!node.isOpen()) {
						return false;
					}
					return involvedUser == null
							|| Objects.equals(involvedUser, node.getAuthor())
							|| node.getAssignees().contains(involvedUser)
							|| node.getReviewers().contains(involvedUser);
				})
				.sorted(Comparator.comparingLong(node -> node.getLocation().getTimestamp()))
				.collect(Collectors.toList());
	}

	public synchronized @Nullable UserRef getInvolvedUser() {
		return involvedUser;
	}


	public synchronized @NotNull List<PullRequestNode> queryPullRequests(final @NotNull FlaggedList<PullRequestNode> queriedPullRequests) throws IOException {
		// The items are merged into the cache before the flag is checked, so even when the call
		// throws, the cache already holds them.
		List<PullRequestNode> deduplicated = evictClosedNodes(queriedPullRequests.getItems());
		if (queriedPullRequests.isEnabled()) {
			throw new IOException("Query returns too many pull requests");
		} else {
			return deduplicated;
		}
	}

	public synchronized void refresh(boolean reset, @Nullable Integer perPage, final @NotNull QueryContext context) throws IOException {
		final RepositoryModel repository = context.getRepository();
		final String branch = context.getConnection().getOwner();
		// True whenever the owner differs from the remembered one, including the first call when
		// none is stored.
		final boolean useAllState = !Objects.equals(branch, this.branch);

		final UserRef involvedUser;
		if (useAllState || this.involvedUser == null) {
			involvedUser = context.request(RequestBuilder::prefetch);
		} else {
			involvedUser = this.involvedUser;
		}

		final RepositoryRecord snapshot;
		// A new snapshot is also fetched when the repository changed under the same owner.
		if (useAllState || lastSnapshot == null || !Objects.equals(repository, lastSnapshot.getRepository())) {
			snapshot = context.getSnapshot(Protocol.HTTPS);
		} else {
			snapshot = lastSnapshot;
		}

		final PullRequestFilter filter = PullRequestFilter.involving(involvedUser);
		FlaggedList<PullRequestNode> list = query(filter, reset, perPage, context);

		final List<PullRequestNode> results = new ArrayList<>(list.getItems());
		boolean hasMore = list.isEnabled();

		/* If the repository has a parent, query again and keep the pull requests whose base is this repository */
		final RepositoryModel upstream = Optional2.map(snapshot, RepositoryRecord::getParentRepository);
		if (upstream != null) {
			final FlaggedList<PullRequestNode> fromUpstream = query(filter, reset, perPage, new GitHubClient(upstream, context.getConnection()));
			for (final PullRequestNode node : fromUpstream.getItems()) {
				if (Objects.equals(node.getBaseRepo().getRepository(), repository)) {
					results.add(node);
				}
			}
			// More results remain if either query reported more.
			hasMore = hasMore || fromUpstream.isEnabled();
		}

		// Remembered state is written only after both queries succeeded; an IOException above
		// leaves the previous owner, user and snapshot in place.
		this.branch = branch;
		this.hasMore = hasMore;
		this.involvedUser = involvedUser;
		this.lastSnapshot = snapshot;
	}

	public synchronized FlaggedList<PullRequestNode> query(final @Nullable PullRequestFilter filter, final boolean reset, final @Nullable Integer perPage, final @NotNull QueryContext context) throws IOException {
		final FlaggedList<PullRequestNode> queriedPullRequests = context.queryPage(
				request -> request
						.fetch(filter, reset),
				perPage
		);
		final List<PullRequestNode> deduplicated = new ArrayList<>(queriedPullRequests.getItems());
		// The merged list this returns is not kept, so queriedIds below covers every id on the
		// page, closed ones included.
		evictClosedNodes(deduplicated);

		// A cached node counts for this query only when it lives in the context's repository and,
		// given a filter, matches it.
		final Predicate<PullRequestNode> nodeFilter = (final PullRequestNode node) -> {
			if (!context.getRepository().equals(node.getLocation().getRepository())) {
				return false;
			}
			if (filter != null && !filter.matches(node)) {
				return false;
			}
			return true;
		};

		final Set<String> queriedIds = deduplicated.stream().map(PullRequestNode::getId).collect(Collectors.toSet());
		final Set<String> knownIds = streamNodesOf(PullRequestNode.class).filter(nodeFilter).map(PullRequestNode::getId).collect(Collectors.toSet());
		final Set<String> missingIds = Lists.difference(knownIds, queriedIds);
		// Cached nodes matching the query but absent from this page are rechecked one by one.
		for (final String id : missingIds) {
			try {
				context.check(id);
			} catch (IOException e) {
				// A failed check leaves the node cached unchanged.
				continue;
			}

			try {
				final PullRequestNode node = context.fetchNode(id);
				// A refetched node is merged and dropped again if it turned out closed.
				evictClosedNodes(Collections.singletonList(node));
			} catch (NodeNotFoundException e) {
				nodes.remove(id);
			}
		}

		// Built from the cache rather than the page, so it also holds matching nodes from earlier
		// calls that are still open.
		final List<PullRequestNode> remainingNodes = streamNodesOf(PullRequestNode.class)
				.filter(nodeFilter)
				.sorted(Comparator.comparingLong(RunOrder::sortKey))
				.collect(Collectors.toList());
		return new FlaggedList<>(remainingNodes, queriedPullRequests.isEnabled());
	}

	public synchronized List<PullRequestRunBase> queryNodes(final @NotNull Set<PullRequestNodeId> nodeIds, final @NotNull Function<String, String> config, @Nullable Integer perPage, final @NotNull QueryContext context) throws IOException {
		// Fetched nodes are merged without dropping closed ones; the result is read back from the
		// cache, matched on getDetails.
		mergeNodes(context.fetchNodes(nodeIds, config, null, perPage));

		return streamNodesOf(PullRequestRunBase.class)
				.filter(node -> nodeIds.contains(node.getDetails()))
				.sorted(Comparator.comparingLong(RunOrder::sortKey))
				.collect(Collectors.toList());
	}


	public synchronized @NotNull PullRequestRun execute(final @NotNull GitHubQuery query, final @NotNull QueryContext context) throws IOException {
		final PullRequestRun run = (PullRequestRun) query.run(context);
		// Stored without the creation-time comparison mergeNodes applies, replacing any cached
		// entry with the same id.
		nodes.put(run.getId(), run);
		return run;
	}


	private List<PullRequestNode> evictClosedNodes(final List<PullRequestNode> list) {
		final List<PullRequestNode> deduplicated = mergeNodes(list);

		deduplicated.forEach(node -> {
			if (!node.isOpen()) {
				// checkState asserts the removed entry is the very instance in the merged list,
				// which mergeNodes either stored or returned from the cache.
				Preconditions.checkState(nodes.remove(node.getId()) == node);
			}
		});

		return deduplicated;
	}

	@SuppressWarnings("unchecked")
	private <T extends PullRequestRun> List<T> mergeNodes(final List<T> list) {
		final List<T> deduplicated = new ArrayList<>();
		for (T node : list) {
			final String id = node.getId();

			final PullRequestRun deletedNode = deletedNodes.get(id);
			if (deletedNode != null) {
				// Strictly later only: an incoming node with an equal time moves on to the cached
				// check.
				if (deletedNode.getCreatedAt().after(node.getCreatedAt())) {
					logger.info("Preserving existing, deleted state for node '" + id + "' which seems to be equally recent as the queried state.");
					continue;
				}
			}

			final T cachedNode = (T) nodes.get(id);
			if (cachedNode != null) {
				// Example: cached at t=5 and incoming at t=3 keeps the cached copy; incoming at
				// t=5 or t=7 replaces it.
				if (cachedNode.getCreatedAt().after(node.getCreatedAt())) {
					logger.info("Preserving existing, cached state for node '" + id + "' which seems to be more recent than queried state.");

					deduplicated.add(cachedNode);
					continue;
				}
			}

			deduplicated.add(node);
			nodes.put(id, node);
		}
		return deduplicated;
	}

	@SuppressWarnings("unchecked")
	private @NotNull <T> Stream<T> streamNodesOf(final @NotNull Class<T> type) {
		// The cast holds because only instances of type pass the filter; the stream reads the live
		// map, so callers collect it before changing nodes.
		return (Stream<T>) nodes.values().stream()
				.filter(type::isInstance);
	}


}
