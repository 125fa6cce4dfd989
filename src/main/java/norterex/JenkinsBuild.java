package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A build of a Jenkins job for one branch.
 */
final class JenkinsBuild {
  @NotNull private final String name;
  private final long number;
  @NotNull private final Ref2 branch;
  @Nullable private final ObjectKey commit;
  @NotNull private final JenkinsResult result;
  @Nullable private final Date timestamp;
  @NotNull private final String description;

  JenkinsBuild(@NotNull String name, long number, @NotNull Ref2 branch, @Nullable ObjectKey commit, @NotNull JenkinsResult result,
               @Nullable Date timestamp, @NotNull String description) {
    this.name = name;
    this.number = number;
    this.branch = branch;
    this.commit = commit;
    this.result = result;
    this.timestamp = timestamp;
    this.description = description;
  }

  /**
   * @return the build's full display name, e.g. {@code project #12}
   */
  @NotNull
  String getName() {
    return name;
  }

  long getNumber() {
    return number;
  }

  /**
   * @return the branch built, as it was asked for
   */
  @NotNull
  Ref2 getCommit() {
    return branch;
  }

  /**
   * @return the commit built (the last built revision)
   */
  @Nullable
  ObjectKey getUrl() {
    return commit;
  }

  @NotNull
  JenkinsResult getResult() {
    return result;
  }

  @Nullable
  Date getTimestamp() {
    return timestamp;
  }

  @NotNull
  String getDescription() {
    return description;
  }
}
