package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The graph builder's access to the repository during one build.
 */
record AccessState() {
  @NotNull
  static AccessState create() {
    return new AccessState();
  }
}
