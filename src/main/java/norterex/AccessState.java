package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The graph builder's access to the repository during one build: when it began.
 */
record AccessState(long startedAt) {
  @NotNull
  static AccessState create() {
    return new AccessState(System.currentTimeMillis());
  }
}
