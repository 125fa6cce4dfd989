package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The state of a TeamCity build: finished with SUCCESS or FAILURE, queued or running, or another status.
 */
public enum TeamCityStatus {
  success, failure, pending, other;

  static TeamCityStatus of(@Nullable String state, @Nullable String status) {
    if ("queued".equals(state) || "running".equals(state)) {
      return pending;
    }
    if ("SUCCESS".equals(status)) {
      return success;
    }
    return "FAILURE".equals(status) ? failure : other;
  }
}
