package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The path of a remote URL in its parts, as a hosting account's lookup reads it.
 */
public final class RemotePath {
  @NotNull
  private final List<String> parts = new ArrayList<>();

  RemotePath(@NotNull String path) {
    for (String part : path.split("/")) {
      if (!part.isEmpty()) {
        parts.add(part);
      }
    }
  }

  @NotNull
  public List<String> getParts() {
    return parts;
  }

  /**
   * @return whether it names no single place: no part, or a part with '*'
   */
  public boolean isWildcard() {
    return parts.isEmpty() || parts.stream().anyMatch(part -> part.contains("*"));
  }
}
