package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The attributes of a work-tree file that decide how its content is compared with a blob.
 */
public interface AttributeSet {

  /**
   * @return TRUE for text, FALSE for -text, AUTO for text=auto, null if unspecified.
   */
  @Nullable
  Tristate getText();

  boolean getDeflateIdent();

  /**
   * @return A reader of the file's content after its clean filter, or null if the file can't be read.
   */
  @Nullable
  ContentReader createReader(@Nullable Logger log);
}
