/*
 * Turns a path into text, composing it to Unicode NFC only when the flag is TRUE; false or null
 * leave Path.toString as is, so a decomposed é stays decomposed.
 */
package norterex;

import java.nio.file.Path;
import java.text.Normalizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PathNormalization {

  private PathNormalization() {
  }

  /**
   * The path's text, precomposed (Unicode NFC) when core.precomposeUnicode is on.
   */
  @NotNull
  static String normalize(@NotNull Path path, @Nullable Boolean precomposeUnicode) {
    final String text = path.toString();
    return Boolean.TRUE.equals(precomposeUnicode) ? Normalizer.normalize(text, Normalizer.Form.NFC) : text;
  }
}
