package norterex;

/**
 * Whether a file's content differs from a blob.
 */
public enum ContentChange {
  TRUE,
  FALSE,
  INACCESSIBLE
}
