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
    if (offset < 0 || offset + 40 > content.length) {
      throw new RefException("Object name expected at position " + offset);
    }
    final byte[] raw = new byte[20];
    for (int i = 0; i < 20; i++) {
      final int high = Character.digit(content[offset + 2 * i], 16);
      final int low = Character.digit(content[offset + 2 * i + 1], 16);
      if (high < 0 || low < 0) {
        throw new RefException("Invalid object name at position " + offset);
      }
      raw[i] = (byte)(high << 4 | low);
    }
    return ObjectKeyFactory.fromBytes(raw);
  }

  @NotNull
  static ObjectKey parseHex(@NotNull String hex) throws RefException {
    if (hex.length() != 40) {
      throw new RefException("Invalid object name '" + hex + "'");
    }
    return parse(hex.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0);
  }
}
