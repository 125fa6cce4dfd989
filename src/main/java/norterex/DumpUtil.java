package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Writes bytes as hex for error reports.
 */
public final class DumpUtil {

  private DumpUtil() {
  }

  @NotNull
  public static StringBuilder dump(@NotNull InputStream in, @NotNull StringBuilder out) throws IOException {
    for (int b = in.read(); b >= 0; b = in.read()) {
      if (out.length() > 0) {
        out.append(' ');
      }
      out.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 15, 16));
    }
    return out;
  }
}
