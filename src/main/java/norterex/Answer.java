package norterex;

/**
 * The user's answer to the question a command asks before it runs.
 */
public enum Answer {
  yes,
  no
}
