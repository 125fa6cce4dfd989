/*
 * Reads object names from raw bytes or from text and fails with a RefException on bad input.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ObjectKeys {

  private ObjectKeys() {
  }

  /**
   * Parses the 40 hex digits at {@code offset}.
   */
  @NotNull
  static ObjectKey parse(@NotNull byte[] content, int offset) throws RefException {
    // Needs 40 bytes from offset: with 45 bytes of content, offset 5 is the last that fits, since
    // 6 + 40 = 46.
    if (offset < 0 || offset + 40 > content.length) {
      throw new RefException("Object name expected at position " + offset);
    }
    return parseHex(new String(content, offset, 40, java.nio.charset.StandardCharsets.US_ASCII));
  }

  @NotNull
  static ObjectKey parseHex(@NotNull String hex) throws RefException {
    // Checking first makes a bad name fail as a RefException that shows the text.
    if (!ObjectKeyFactory.isObjectKey(hex)) {
      throw new RefException("Invalid object name '" + hex + "'");
    }
    return ObjectKeyFactory.parse(hex);
  }
}
