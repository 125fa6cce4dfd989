package norterex;

/**
 * How the hosting framework runs a comment action.
 */
public enum ActionPolicy {
  DEFAULT
}
