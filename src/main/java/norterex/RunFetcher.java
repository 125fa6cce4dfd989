/*
 * Finds GitHub workflow runs for refs and pull requests of a repository. create fetches the
 * workflow list once. findRuns then filters workflows by the RunConfig and submits one executor
 * task per workflow and ref pair to search that workflow's runs on the ref. Tasks write to shared
 * multimaps under a common lock and count down a latch. findRuns waits on the latch, then returns
 * a Pair of runs per ref and runs per pull request.
 */
package norterex;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class RunFetcher {

	private static final Logger LOG = LoggerFactory.getLogger("norterex.github");

	private final List<IdAndName> runs;
	private final Executor executor;

	public static RunFetcher create(@NotNull final RepositoryModel repository, @NotNull final GitHubConnection connection, @NotNull final Executor executor) throws RepoException {
		final List<IdAndName> runs;

		final RunsQuery yQuery = new RunsQuery(repository, connection);
		try {
			runs = yQuery.fetch();
		} catch (final IOException e) {
			// I/O failures become RepoException, while an ApiException is turned into a
			// cancellation.
			throw new RepoException(e);
		} catch (final ApiException e) {
			throw new CancelException(e);
		}
		return new RunFetcher(runs, executor);
	}

	private RunFetcher(final List<IdAndName> runs, @NotNull final Executor executor) {
		this.runs = runs;
		this.executor = executor;
	}
	
	public Pair findRuns(@NotNull final RepositoryModel repository, @NotNull final GitHubConnection connection, @NotNull final Set<Ref2> knownRefs, @NotNull final Set<RefRequest> requests, @NotNull final RunConfig filter, @NotNull final RepoMonitor cancelToken) throws CancelException {
		// Keeps only workflows whose names the filter accepts; if none remain, no tasks start and
		// both maps are empty.
		final List<IdAndName> runs2 = runs.stream().filter(t -> filter.accepts(t.getName())).collect(Collectors.toList());

		if (runs2.isEmpty()) {
			return new Pair(MultiValueMap.create(), MultiValueMap.create());
		}

		final MultiValueMap<Ref2, WorkflowRun> refRuns = MultiValueMap.create();
		final MultiValueMap<RefRequest, WorkflowRun> prRuns = MultiValueMap.create();
		final MultiValueMap<Ref2, RefRequest> refsToRequests = MultiValueMap.create();

		final Set<Ref2> pullRequestRefs = new HashSet<>();
		// Several requests may share one ref, so refsToRequests keeps a list of requests per ref.
		for (final RefRequest request : requests) {
			final Ref2 ref = request.getRef();

			pullRequestRefs.add(ref);

			refsToRequests.put(ref, request);
		}

		// Known refs and request refs are merged and deduplicated, so each workflow and ref pair
		// gets exactly one task.
		final List<Ref2> refs = Lists.distinct(Lists.concat(knownRefs, pullRequestRefs), Function.identity());

		// One count per task. For example, 2 workflows and 3 refs give 6 tasks. The count drops in
		// finally, so failed or cancelled tasks still release the wait.
		final CountDownLatch latch = new CountDownLatch(runs2.size() * refs.size());
		for (final IdAndName target : runs2) {
			for (final Ref2 ref : refs) {
				executor.execute(() -> {
					try {
						// The flags mean a branch run or a pull request run is still needed for
						// this ref; the loop runs while either one is.
						boolean foundRef = knownRefs.contains(ref);
						boolean foundPullRequest = pullRequestRefs.contains(ref);
						
						final RunsQuery yQuery = new RunsQuery(repository, connection);
						
						try {
							int limit = 0;
							while (foundRef || foundPullRequest) {
								// Escalating fetch size: the first round asks for 1 run and the
								// second for 100. A third round logs and gives up. For example, if
								// the single newest run is a branch run but a pull request run is
								// needed, the second round scans up to 100 runs.
								if (limit == 0) {
									limit = 1;
								} else if (limit == 1) {
									limit = 100;
								} else {
									// Giving up
									LOG.warn("Could not find run for '" + ref + "' in recent results (needRefRun=" + foundRef + ";needPullRequestRun=" + foundPullRequest + ") ... giving up");
									break;
								}

								try {
									// Cancellation ends this task quietly; the check after the
									// latch reports it to the caller.
									cancelToken.checkCancelled();
								} catch (final CancelException e) {
									return;
								}
								final List<WorkflowRun> someRuns = yQuery.fetchRuns(target, ref, limit);
								
								// Every task locks the same refs list before writing, because the
								// multimaps are filled from several executor threads.
								synchronized (refs) {
									for (final WorkflowRun run : someRuns) {
										Preconditions.check(run.getRef().equals(ref));

										// The first pull request run found is applied only to
										// requests whose key equals the run's commit. Requests on
										// the same ref with other commits get no run.
										if (run.isPullRequest() && foundPullRequest) {
											foundPullRequest = false;

											// Apply run
											for (final RefRequest request : refsToRequests.get(ref)) {
												if (run.getCommit().equals(request.getKey())) {
													prRuns.put(request, run);
												}
											}
										} else if (!run.isPullRequest() && foundRef) {
											// The first non-pull-request run found is recorded for
											// the ref, and later ones are ignored.
											foundRef = false;
											
											// Apply run
											refRuns.put(ref, run);
										}
									}
								}
							}
						} catch (final IOException | ApiException e) {
							// Failures only log the message; this pair then adds nothing to the
							// result.
							LOG.error(e.getMessage());
						}
					} finally {
						latch.countDown();
					}
				});
			}
		}

		try {
			// An interrupted wait is reported as cancellation.
			latch.await();
		} catch (final InterruptedException e) {
			throw new CancelException(e);
		}

		// Checked again so that a cancellation during the tasks is reported instead of returning
		// partly filled maps.
		cancelToken.checkCancelled();
		return new Pair(refRuns, prRuns);
	}
}
