package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the objects of a store as they are, without fetching missing ones.
 */
final class PackedObjectSource implements ObjectSource {

  @NotNull
  private final ObjectStore store;

  PackedObjectSource(@NotNull ObjectStore store) {
    this.store = store;
  }

  @NotNull
  @Override
  public ObjectData getObject(@NotNull ObjectKey key, @Nullable ObjectKind kind) throws MissingObjectException2, IoFailureException, ConfigException3 {
    return store.load(key, kind);
  }
}
