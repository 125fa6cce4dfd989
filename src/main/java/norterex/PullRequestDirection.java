package norterex;

/**
 * Which side of a pull request the repository is: incoming when it is the base, outgoing when it is the head.
 */
public enum PullRequestDirection {
  incoming, outgoing
}
