package norterex;

/**
 * What a view mode is to focus when it is shown: the graph, the work tree's files or the commit message.
 */
public enum ViewTarget {
  graph, wtFiles, commit
}
