/*
 * Base for store objects, each carrying its id and kind; computeId derives an id from a kind and
 * the object's content.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

/**
 * An object read from (or to be written to) the object store.
 */
abstract class ObjectData {

  @NotNull
  private final ObjectKey id;
  @NotNull
  private final ObjectKind kind;

  ObjectData(@NotNull ObjectKey id, @NotNull ObjectKind kind) {
    this.id = id;
    this.kind = kind;
  }

  /**
   * The SHA-1 of "kind length\0content".
   */
  @NotNull
  static ObjectKey computeId(@NotNull ObjectKind kind, @NotNull byte[] content) {
    final MessageDigest digest = Repository3.newDigest();
    // The header is the kind's lowercase enum name, a space, the content length in decimal and a
    // NUL, in US-ASCII: a 5-byte blob hashes "blob 5" plus NUL, then its 5 bytes.
    digest.update((kind.name() + " " + content.length + "\0").getBytes(StandardCharsets.US_ASCII));
    digest.update(content);
    // The digest bytes become an interned key.
    return ObjectKeyFactory.fromBytes(digest.digest());
  }

  @NotNull
  final ObjectKey getId() {
    return id;
  }

  @NotNull
  final ObjectKind getKind() {
    return kind;
  }
}
