package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A TeamCity build of one branch, queued, running or finished.
 */
final class TeamCityBuild {
  @NotNull private final String name;
  @NotNull private final String statusText;
  @NotNull private final Ref2 branch;
  @Nullable private final ObjectKey revision;
  @NotNull private final TeamCityStatus status;
  @Nullable private final Date timestamp;
  @NotNull private final String webUrl;

  TeamCityBuild(@NotNull String name, @NotNull String statusText, @NotNull Ref2 branch, @Nullable ObjectKey revision, @NotNull TeamCityStatus status,
                @Nullable Date timestamp, @NotNull String webUrl) {
    this.name = name;
    this.statusText = statusText;
    this.branch = branch;
    this.revision = revision;
    this.status = status;
    this.timestamp = timestamp;
    this.webUrl = webUrl;
  }

  /**
   * @return the build configuration, with the build's number once it has one
   */
  @NotNull
  String getName() {
    return name;
  }

  @NotNull
  String getStatusText() {
    return statusText;
  }

  /**
   * @return the branch built, as it was asked for
   */
  @NotNull
  Ref2 getCommit() {
    return branch;
  }

  /**
   * @return the revision built, null if the server didn't send it
   */
  @Nullable
  ObjectKey getUrl() {
    return revision;
  }

  @NotNull
  TeamCityStatus getStatus() {
    return status;
  }

  @Nullable
  Date getTimestamp() {
    return timestamp;
  }

  /**
   * @return the build's page
   */
  @NotNull
  String getDetails() {
    return webUrl;
  }
}
