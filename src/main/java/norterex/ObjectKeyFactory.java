/*
 * Creates ObjectKeys and interns them: while a key is reachable, a weak map gives each id one
 * shared instance, so equal ids give the same object. Every converter and parser goes through of,
 * which copies the id before wrapping it. isCanonical and merge let callers check or keep that
 * sharing.
 */
package norterex;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectKeyFactory {
  /**
   * Each entry maps a key to a weak reference to that same instance, so the map never holds the
   * instance strongly and the entry goes once nothing else uses it.
   */
  private static final Map<ObjectKey, WeakReference<ObjectKey>> CANONICAL = new WeakHashMap<>();

  private ObjectKeyFactory() {
  }

  @NotNull
  public static ObjectKey of(@NotNull AnyObjectId id) {
    // Copying means later changes to a mutable JGit id don't reach the key.
    return canonical(new ObjectKey(id.copy()));
  }

  @Nullable
  public static ObjectKey ofNullable(@Nullable AnyObjectId id) {
    return id != null ? of(id) : null;
  }

  @NotNull
  public static ObjectKey fromBytes(byte[] raw) {
    return of(ObjectId.fromRaw(raw));
  }

  @NotNull
  public static ObjectKey parse(@NotNull String hex) {
    // The text is trimmed first, so surrounding whitespace is allowed.
    return of(ObjectId.fromString(hex.trim()));
  }

  public static boolean isObjectKey(@NotNull String text) {
    return ObjectId.isId(text);
  }

  /**
   * True only when both keys, null counting as canonical, are the very instances stored in the
   * map.
   */
  public static boolean isCanonical(@Nullable ObjectKey first, @Nullable ObjectKey second) {
    return isCanonical(first) && isCanonical(second);
  }

  @Nullable
  public static ObjectKey merge(@Nullable ObjectKey existing, @Nullable ObjectKey key) {
    // Keeps the existing instance when the ids are equal; otherwise takes the new key, null
    // included.
    return existing != null && existing.equals(key) ? existing : key;
  }

  private static boolean isCanonical(@Nullable ObjectKey key) {
    if (key == null) {
      return true;
    }
    // Every access to the map is synchronized on it, since WeakHashMap is not thread-safe.
    synchronized (CANONICAL) {
      final WeakReference<ObjectKey> ref = CANONICAL.get(key);
      // Canonical means the very instance stored, not just an equal one.
      return ref != null && ref.get() == key;
    }
  }

  @NotNull
  private static ObjectKey canonical(@NotNull ObjectKey key) {
    synchronized (CANONICAL) {
      final WeakReference<ObjectKey> ref = CANONICAL.get(key);
      final ObjectKey existing = ref != null ? ref.get() : null;
      // An entry whose instance was collected reads as null here, and the new key replaces it.
      if (existing != null) {
        return existing;
      }
      CANONICAL.put(key, new WeakReference<>(key));
      return key;
    }
  }
}
