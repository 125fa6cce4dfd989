package norterex;

/**
 * Whether the filter that a file's attributes name is set up in the git configuration.
 */
public enum FilterEntry {
  CONFIGURED,
  MISSING
}
