/*
 * Wraps another object source and keeps up to 256 tree objects in least-recently-used order, so
 * repeated reads of a tree skip the delegate.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the trees read recently, as an iteration reads the same trees again.
 */
final class CachedObjectSource implements ObjectSource {

  private static final int MAX_CACHED_TREES = 256;

  @NotNull
  private final ObjectSource delegate;
  /**
   * Access order (true) makes each get() count as a use, so the eldest entry is the one unused for
   * longest; it is dropped once a put takes the size past 256.
   */
  private final Map<ObjectKey, ObjectData> trees = new LinkedHashMap<>(64, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<ObjectKey, ObjectData> eldest) {
      return size() > MAX_CACHED_TREES;
    }
  };

  CachedObjectSource(@NotNull ObjectSource delegate) {
    this.delegate = delegate;
  }

  @NotNull
  @Override
  public ObjectData getObject(@NotNull ObjectKey key, @Nullable ObjectKind kind) throws MissingObjectException2, IoFailureException, ConfigException3 {
    final ObjectData cached = trees.get(key);
    // A cached tree is returned only if the caller asked for no kind or for a tree; any other kind
    // goes to the delegate.
    if (cached != null && (kind == null || kind == ObjectKind.tree)) {
      return cached;
    }
    final ObjectData object = delegate.getObject(key, kind);
    // Only trees are stored, whatever kind was asked for.
    if (object.getKind() == ObjectKind.tree) {
      trees.put(key, object);
    }
    return object;
  }
}
