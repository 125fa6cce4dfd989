/*
 * Fetches one Jenkins job's builds as JSON, filtered to the fields in TREE, and turns the builds
 * whose last built branch is one asked for into JenkinsBuild values. The HTTP request runs as a
 * FutureTask on the background executor while the calling thread waits in 100 ms steps and checks
 * the monitor before each wait. The task is cancelled when fetchBuilds leaves, however it leaves.
 */
package norterex;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the builds of a Jenkins job through its JSON API, on the program's background executor, so that a cancelled
 * refresh stops waiting for the server.
 */
final class JenkinsClient {
  /**
   * Jenkins' tree parameter limits the answer to these build fields, including the SHA1 and branch
   * names of each action's last built revision.
   */
  static final String TREE = "builds[number,url,result,building,timestamp,description,fullDisplayName,actions[lastBuiltRevision[SHA1,branch[name]]]]";

  @NotNull private final BackgroundExecutor executor;
  @NotNull private final HttpClientFactory connections = new HttpClientFactory();

  private JenkinsClient(@NotNull BackgroundExecutor executor) {
    this.executor = executor;
  }

  @NotNull
  static JenkinsClient create(@NotNull BackgroundExecutor executor) {
    return new JenkinsClient(executor);
  }

  /**
   * @param branches in the form {@link CommitIds#toHash} gives
   * @return the job's builds of these branches, newest first
   * @throws CancelException when cancelled, refused or the server can't be read
   */
  @NotNull
  List<JenkinsBuild> fetchBuilds(@NotNull JenkinsConfig config, @NotNull CredentialsRequest credentials, @NotNull Set<?> branches,
                                 @NotNull RepoMonitor monitor) throws CancelException {
    final FutureTask<List<JenkinsBuild>> request = new FutureTask<>(() -> {
      // "api/json" is appended directly to the configured URL, so that URL must end in a slash.
      final URL url = URI.create(config.getUrl() + "api/json?tree=" + URLEncoder.encode(TREE, StandardCharsets.UTF_8)).toURL();
      return parse(credentials.getJson(url, connections, config.getSslSettings()), branches);
    });
    // The request runs on the executor, so the calling thread stays free to react to the monitor.
    executor.execute(request);
    try {
      // Waits at most 100 ms at a time. Each timeout loops back to the monitor check, so
      // cancelling does not wait for the server.
      while (true) {
        monitor.checkCancelled();
        try {
          return request.get(100, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e) {
          // ask the monitor again
        }
      }
    }
    catch (ExecutionException e) {
      // A failure inside the request, such as an HTTP or parse error, is rethrown with the
      // original cause.
      throw new CancelException(e.getCause());
    }
    catch (InterruptedException e) {
      throw new CancelException(e);
    }
    finally {
      // Cancelling with interruption stops a request that is still running. It has no effect once
      // the request has finished.
      request.cancel(true);
    }
  }

  @NotNull
  private static List<JenkinsBuild> parse(@NotNull JSONObject answer, @NotNull Set<?> branches) {
    final List<JenkinsBuild> builds = new ArrayList<>();
    for (Object item : JsonAccess.getRequired(answer, "builds", JSONArray.class)) {
      final JSONObject build = (JSONObject)item;
      final JSONArray actions = JsonAccess.getOptional(build, "actions", JSONArray.class);
      // Only the first action whose revision names an asked branch is used, because of the break
      // below. A build with no such action is left out.
      for (Object action : actions != null ? actions : List.of()) {
        final JSONObject revision = action instanceof JSONObject object ? JsonAccess.getOptional(object, "lastBuiltRevision", JSONObject.class) : null;
        final Ref2 branch = revision != null ? findBranch(JsonAccess.getOptional(revision, "branch", JSONArray.class), branches) : null;
        if (branch == null) {
          continue;
        }
        final String sha1 = JsonAccess.getOptional(revision, "SHA1", String.class);
        final Long timestamp = JsonAccess.getOptional(build, "timestamp", Long.class);
        final String description = JsonAccess.getOptional(build, "description", String.class);
        // The SHA1 is kept only when it is a valid object id. The result combines the building
        // flag with Jenkins' result string.
        builds.add(new JenkinsBuild(JsonAccess.getRequired(build, "fullDisplayName", String.class), JsonAccess.getRequired(build, "number", Long.class),
                                    branch, sha1 != null && ObjectId.isId(sha1) ? ObjectKeyFactory.of(ObjectId.fromString(sha1)) : null,
                                    JenkinsResult.of(Boolean.TRUE.equals(build.get("building")), JsonAccess.getOptional(build, "result", String.class)),
                                    timestamp != null ? new Date(timestamp) : null, description != null ? description : ""));
        break;
      }
    }
    return builds;
  }

  /**
   * @param names the branches of a revision: {@code main}, {@code refs/heads/main} or {@code refs/remotes/origin/main}
   */
  private static Ref2 findBranch(JSONArray names, @NotNull Set<?> branches) {
    // Each revision branch name is compared by short name with each asked branch. Every element of
    // branches must be a Ref2, or the cast fails.
    for (Object branch : names != null ? names : List.of()) {
      final String name = branch instanceof JSONObject object ? JsonAccess.getOptional(object, "name", String.class) : null;
      for (Object asked : branches) {
        if (name != null && Ref2.of(name).getShortName().equals(((Ref2)asked).getShortName())) {
          // Returns the caller's own Ref2, not one built from the JSON name, so each build's
          // branch is the same object that was asked for.
          return (Ref2)asked;
        }
      }
    }
    return null;
  }
}
