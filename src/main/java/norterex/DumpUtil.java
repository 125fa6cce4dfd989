/*
 * Reads the whole stream and appends its bytes as lowercase two-digit hex separated by spaces; for
 * example, bytes 0x0A and 0xFF give "0a ff".
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;

/**
 * Writes bytes as hex for error reports.
 */
public final class DumpUtil {

  private DumpUtil() {
  }

  @NotNull
  public static StringBuilder dump(@NotNull InputStream in, @NotNull StringBuilder out) throws IOException {
    return out.append(HexFormat.ofDelimiter(" ").formatHex(in.readAllBytes()));
  }
}
