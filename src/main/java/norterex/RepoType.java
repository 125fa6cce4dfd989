package norterex;

/**
 * A repository with a work tree or a bare one.
 */
public enum RepoType {
  REGULAR,
  BARE
}
