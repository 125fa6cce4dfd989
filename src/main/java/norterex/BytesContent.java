/*
 * A content reader that returns the array it was given, the same array every time.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class BytesContent implements ContentReader {
  @NotNull
  private final byte[] data;

  BytesContent(@NotNull byte[] data) {
    this.data = data;
  }

  @NotNull
  @Override
  public byte[] read() {
    return data;
  }
}
