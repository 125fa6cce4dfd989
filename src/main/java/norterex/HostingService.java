/*
 * Lists the supported hosting services, each with a label returned by toString, and maps a service
 * to its factory.
 */
package norterex;

public enum HostingService {
  github("github");

  private final String label;

  /**
   * Only github has a factory; any other value, including null, reaches the throw.
   */
  public static HostingFactory getFactory(HostingService provider) {
    if (provider == github) {
      return GitHubFactory.INSTANCE;
    }
    throw new IllegalTimestampException();
  }

  HostingService(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
