/*
 * Builds endpoint paths under repos/ plus the repository's path, fetches each as a JSON object
 * through a GitHub resource, and turns the answers into IdAndName workflows or WorkflowRun values.
 * The workflow list is read from a single page of at most 100 entries. Runs come from one
 * workflow's runs endpoint, filtered by branch, with the page size set to the caller's limit. The
 * status and conclusion strings go through toStatus.
 */
package norterex;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Asks GitHub's REST API for a repository's Actions workflows and a workflow's runs on a branch, newest first.
 */
final class RunsQuery {
	@NotNull
	private final RepositoryModel repository;
	@NotNull
	private final GitHubResource resource;

	RunsQuery(@NotNull RepositoryModel repository, @NotNull GitHubConnection connection) {
		this.repository = repository;
		// The resource is created once here and reused for every request this query sends.
		this.resource = connection.createResource();
	}

	/**
	 * @return the state of a run or check suite: completed with success or failure, else pending
	 */
	@NotNull
	static RunStatus toStatus(@NotNull String status, @Nullable String conclusion) {
		// The string literal is the receiver, so a null conclusion never matches; for example, an
		// in-progress run or one completed as "cancelled" yields pending.
		if (status.equalsIgnoreCase("completed") && "success".equalsIgnoreCase(conclusion)) {
			return RunStatus.success;
		}
		return status.equalsIgnoreCase("completed") && "failure".equalsIgnoreCase(conclusion) ? RunStatus.failure : RunStatus.pending;
	}

	/**
	 * @return the workflows
	 */
	@NotNull
	List<IdAndName> fetch() throws IOException {
		final List<IdAndName> workflows = new ArrayList<>();
		// Only the first page, at most 100 workflows, is read, and each array element is cast to
		// JSONObject.
		for (Object workflow : JsonAccess.getRequired(get("actions/workflows?per_page=100"), "workflows", JSONArray.class)) {
			final JSONObject object = (JSONObject) workflow;
			workflows.add(new IdAndName(JsonAccess.getRequired(object, "id", Long.class), JsonAccess.getRequired(object, "name", String.class)));
		}
		return workflows;
	}

	/**
	 * @param limit how many of the newest runs to read
	 */
	@NotNull
	List<WorkflowRun> fetchRuns(@NotNull IdAndName workflow, @NotNull Ref2 branch, int limit) throws IOException {
		final List<WorkflowRun> runs = new ArrayList<>();
		// The branch name is URL-encoded so that reserved characters such as slashes survive the
		// query string; per_page is the limit as given, so limit 5 ends the path with &per_page=5.
		final String path = "actions/workflows/" + workflow.getId() + "/runs?branch=" + Strings.urlEncode(branch.getName()) + "&per_page=" + limit;
		for (Object run : JsonAccess.getRequired(get(path), "workflow_runs", JSONArray.class)) {
			final JSONObject object = (JSONObject) run;
			final String status = JsonAccess.getRequired(object, "status", String.class);
			final String updatedAt = JsonAccess.getOptional(object, "updated_at", String.class);
			// The run number is kept as its decimal string. The date is set only when the status
			// equals "completed" exactly and updated_at is present; otherwise it is null. An event
			// of "pull_request" marks the run as one for a pull request.
			runs.add(new WorkflowRun(JsonAccess.getRequired(object, "id", Long.class), String.valueOf(JsonAccess.getRequired(object, "run_number", Long.class)),
			                         JsonAccess.getRequired(object, "name", String.class), Ref2.of(JsonAccess.getRequired(object, "head_branch", String.class)),
			                         ObjectKeyFactory.parse(JsonAccess.getRequired(object, "head_sha", String.class)),
			                         toStatus(status, JsonAccess.getOptional(object, "conclusion", String.class)),
			                         status.equals("completed") && updatedAt != null ? Date.from(Instant.parse(updatedAt)) : null,
			                         JsonAccess.getRequired(object, "html_url", String.class), "pull_request".equals(JsonAccess.getOptional(object, "event", String.class))));
		}
		return runs;
	}

	@NotNull
	private JSONObject get(@NotNull String path) {
		// The endpoint path is appended to repos/ and the repository path, and the cast relies on
		// the answer being of the requested JSONObject class.
		return (JSONObject) resource.fetch("repos/" + repository.getPath() + "/" + path, JSONObject.class);
	}
}
