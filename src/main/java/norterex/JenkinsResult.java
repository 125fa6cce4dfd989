package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of a Jenkins build: SUCCESS, FAILURE, still building, or another result (UNSTABLE, ABORTED, NOT_BUILT).
 */
public enum JenkinsResult {
  success, failure, pending, other;

  @NotNull
  static JenkinsResult of(boolean building, @Nullable String result) {
    if (building) {
      return pending;
    }
    if ("SUCCESS".equals(result)) {
      return success;
    }
    return "FAILURE".equals(result) ? failure : other;
  }
}
