/*
 * Big-endian conversions between four bytes and int or unsigned long values, plus a strict ASCII
 * encoder for strings.
 */
package norterex;

/**
 * Pack/unpack helper for converting int values to 4 bytes, and
 * back again.
 */
public class ByteUtil
{
  public static int readUnsignedShort(byte[] data, int ptr) {
    int r = data[ptr] & 0xff;
    r <<= 8;
    r |= data[ptr + 1] & 0xff;
    return r;
  }

  public static int readInt(byte[] d, int ptr) {
    // The first byte is left unmasked so its sign carries into the result; for example, bytes
    // 0xFF,0,0,0 give a negative int.
    int r = d[ptr] << 8 | d[ptr + 1] & 0xff;
    r <<= 8;
    r |= d[ptr + 2] & 0xff;
    r <<= 8;
    r |= d[ptr + 3] & 0xff;
    return r;
  }

  public static long readUnsignedInt(byte[] d, int ptr) {
    int r = d[ptr + 1] & 0xff;
    r <<= 8;
    r |= d[ptr + 2] & 0xff;
    r <<= 8;
    r |= d[ptr + 3] & 0xff;

    // The top byte is built in a long so values above 0x7FFFFFFF stay positive; for example, bytes
    // 0x80,0,0,1 give 2147483649.
    long u = d[ptr] & 0xff;
    u <<= 8 * 3;
    u |= r;

    return u;
  }

  /**
   * The most significant byte goes at ptr and the least at ptr + 3, the same order the readers
   * expect.
   */
  public static void writeInt(byte[] b, int ptr, int v) {
    b[ptr + 3] = (byte)v;
    v >>>= 8;

    b[ptr + 2] = (byte)v;
    v >>>= 8;

    b[ptr + 1] = (byte)v;
    v >>>= 8;

    b[ptr] = (byte)v;
  }

  public static byte[] toAsciiBytes(String name) {
    byte[] r = new byte[name.length()];
    for (int i = r.length - 1; i >= 0; i--) {
      char c = name.charAt(i);
      // Any char above 0x7F is rejected with IllegalArgumentException rather than truncated into a
      // byte.
      if (c > 0x7f) {
        throw new IllegalArgumentException();
      }
      r[i] = (byte) c;
    }
    return r;
  }

}
