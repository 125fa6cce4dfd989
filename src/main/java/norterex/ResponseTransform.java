package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Takes a result from one thread or callback to the code waiting for it.
 */
public final class ResponseTransform<T> {

  /**
   * Volatile, so a value set in one thread is seen by a reader in another.
   */
  @Nullable
  private volatile T value;

  public ResponseTransform() {
  }

  public ResponseTransform(@Nullable T value) {
    this.value = value;
  }

  @Nullable
  public T get() {
    return value;
  }

  public void set(@Nullable T value) {
    this.value = value;
  }
}
