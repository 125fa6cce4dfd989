package norterex;

import java.text.Normalizer;

import org.jetbrains.annotations.NotNull;

/**
 * Normalises repository paths for prefix comparisons. Named as the callers name JGit's missing class; it lives here,
 * as classes defined in the packages of the signed JGit jar fail to load.
 */
public final class RawParseUtils2 {

  private RawParseUtils2() {
  }

  /**
   * The path in Unicode normal form C, the form git keeps paths in.
   */
  @NotNull
  public static String a(@NotNull String path) {
    return Normalizer.normalize(path, Normalizer.Form.NFC);
  }

  /**
   * The directory as a prefix of the paths below it: with a trailing '/', empty for the root.
   */
  @NotNull
  public static String b(@NotNull String directory) {
    return directory.isEmpty() || directory.endsWith("/") ? directory : directory + "/";
  }
}
