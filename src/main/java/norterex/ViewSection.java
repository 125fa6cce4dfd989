package norterex;

/**
 * The sections of the work-tree mode: its directories with their files, or the commit.
 */
public enum ViewSection {
  directories, commit
}
