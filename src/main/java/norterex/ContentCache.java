package norterex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The diffed contents of the paths a builder shows, by path.
 */
public final class ContentCache {

  private final Map<ContentPath, DiffedContent> contents = new HashMap<>();

  @Nullable
  public synchronized DiffedContent get(@NotNull ContentPath path) {
    return contents.get(path);
  }

  /**
   * Keeps the content and drops those of paths no longer shown.
   */
  synchronized void put(@NotNull DiffedContent content, @NotNull Collection<ContentPath> shown) {
    contents.put(content.getPath(), content);
    contents.keySet().retainAll(shown);
  }
}
