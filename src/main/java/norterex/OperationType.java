package norterex;

/**
 * What changed a repository.
 */
public enum OperationType {
  REFRESH
}
