package norterex;

/**
 * How the repository window shows commits.
 */
public final class ViewOptions {
  private final boolean abbreviateIds;

  public ViewOptions(boolean abbreviateIds) {
    this.abbreviateIds = abbreviateIds;
  }

  /**
   * @return a commit id as the details show it: its first 7 digits when abbreviated
   */
  public String format(ObjectKey id) {
    return abbreviateIds ? id.getName().substring(0, 7) : id.getName();
  }
}
