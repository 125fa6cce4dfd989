/*
 * Queries a TeamCity server's REST builds endpoint once per branch, authenticating through the
 * credentials request, and turns each JSON build into a TeamCityBuild. Missing optional fields
 * fall back rather than fail; only buildTypeId must be present. The revision and date come from
 * helpers that return null when the data is absent or unreadable.
 */
package norterex;

import java.io.IOException;
import java.net.URI;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the builds of branches from TeamCity's REST API with an access token.
 */
final class TeamCityClient {
  @NotNull private final CredentialsRequest credentials;
  @NotNull private final TeamCityConfig config;
  @NotNull private final SslSettings sslSettings;
  @NotNull private final HttpClientFactory connections;

  TeamCityClient(@NotNull CredentialsRequest credentials, @NotNull TeamCityConfig config, @NotNull SslSettings sslSettings,
                 @NotNull HttpClientFactory connections) {
    this.credentials = credentials;
    this.config = config;
    this.sslSettings = sslSettings;
    this.connections = connections;
  }

  /**
   * @param branches in the form {@link CommitIds#toHash} gives
   * @return the builds of the branches, each branch's newest first
   * @throws ApiException if the server refused the token
   */
  @NotNull
  List<TeamCityBuild> fetchBuilds(@NotNull Collection<?> branches) throws IOException {
    final List<TeamCityBuild> builds = new ArrayList<>();
    for (Object asked : branches) {
      // Each element must be a Ref2, or the cast throws ClassCastException.
      final Ref2 branch = (Ref2)asked;
      final String locator = "branch:" + Strings.urlEncode(branch.getShortName());
      // config.getUrl() ends with a slash, so the REST path is appended directly.
      final JSONObject answer = credentials.getJson(URI.create(config.getUrl() + "app/rest/builds?locator=" + locator).toURL(), connections, sslSettings);
      final JSONArray found = JsonAccess.getOptional(answer, "build", JSONArray.class);
      // A reply without a build array counts as no builds.
      for (Object item : found != null ? found : List.of()) {
        final JSONObject build = (JSONObject)item;
        final String state = JsonAccess.getOptional(build, "state", String.class);
        final String status = JsonAccess.getOptional(build, "status", String.class);
        final String number = JsonAccess.getOptional(build, "number", String.class);
        final String statusText = JsonAccess.getOptional(build, "statusText", String.class);
        final String webUrl = JsonAccess.getOptional(build, "webUrl", String.class);
        final String date = JsonAccess.getOptional(build, "startDate", String.class);
        final String queued = JsonAccess.getOptional(build, "queuedDate", String.class);
        final String revision = getRevision(build);
        // A buildTypeId of Build_Main with number 42 gives the name "Build_Main #42", and without
        // a number just "Build_Main". The status text is statusText, else status, else state, else
        // the literal "null". The revision is kept only when ObjectId.isId accepts it as a full
        // id. The time is startDate, else queuedDate.
        builds.add(new TeamCityBuild(JsonAccess.getRequired(build, "buildTypeId", String.class) + (number != null ? " #" + number : ""),
                                     statusText != null ? statusText : status != null ? status : String.valueOf(state), branch,
                                     revision != null && ObjectId.isId(revision) ? ObjectKeyFactory.of(ObjectId.fromString(revision)) : null,
                                     TeamCityStatus.of(state, status), date != null ? parseDate(date) : queued != null ? parseDate(queued) : null,
                                     webUrl != null ? webUrl : ""));
      }
    }
    return builds;
  }

  @Nullable
  private static String getRevision(@NotNull JSONObject build) {
    final JSONObject revisions = JsonAccess.getOptional(build, "revisions", JSONObject.class);
    final JSONArray list = revisions != null ? JsonAccess.getOptional(revisions, "revision", JSONArray.class) : null;
    // Only the first revision entry's version is used. A missing or empty list, or a first entry
    // that isn't an object, gives null.
    return list != null && !list.isEmpty() && list.get(0) instanceof JSONObject first ? JsonAccess.getOptional(first, "version", String.class) : null;
  }

  /**
   * @param date as TeamCity writes it, e.g. {@code 20240131T142500+0000}
   */
  @Nullable
  private static Date parseDate(@NotNull String date) {
    // SimpleDateFormat.parse with a ParsePosition returns null on bad input instead of throwing. A
    // new format on each call means no instance is shared between threads.
    return new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").parse(date, new ParsePosition(0));
  }
}
