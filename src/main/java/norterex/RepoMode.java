package norterex;

/**
 * What the repository view does before it shows a repository: creating it or cloning it.
 */
public enum RepoMode {
  initing, cloning
}
